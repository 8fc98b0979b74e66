// Stand-in for GPUImage (jp.co.cyberagent.android.gpuimage), which renders with OpenGL ES on the
// GPU; these machines lack one, so this stand-in does the filter's colour work on the CPU.
package jp.co.cyberagent.android.gpuimage;

/** Replaces each colour with its luminance. */
public class GPUImageGrayscaleFilter extends GPUImageColorFilter {

    @Override
    void color(float[] c, float x, float y) {
        float lum = luminance(c);
        c[0] = lum;
        c[1] = lum;
        c[2] = lum;
    }
}
