// Stand-in for GPUImage (jp.co.cyberagent.android.gpuimage), which renders with OpenGL ES on the
// GPU; these machines lack one, so this stand-in does the filter's colour work on the CPU.
package jp.co.cyberagent.android.gpuimage;

/** Mixes each colour with its luminance: 0 is grey, 1 keeps the image. */
public class GPUImageSaturationFilter extends GPUImageColorFilter {
    private final float saturation;

    public GPUImageSaturationFilter(float saturation) {
        this.saturation = saturation;
    }

    @Override
    void color(float[] c, float x, float y) {
        float lum = luminance(c);
        for (int i = 0; i < 3; i++) c[i] = lum + (c[i] - lum) * saturation;
    }
}
