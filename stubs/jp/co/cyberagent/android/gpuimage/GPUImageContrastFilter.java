// Stand-in for GPUImage (jp.co.cyberagent.android.gpuimage), which renders with OpenGL ES on the
// GPU; these machines lack one, so this stand-in does the filter's colour work on the CPU.
package jp.co.cyberagent.android.gpuimage;

/** Scales each channel around 0.5 by contrast (1 keeps the image). */
public class GPUImageContrastFilter extends GPUImageColorFilter {
    private final float contrast;

    public GPUImageContrastFilter(float contrast) {
        this.contrast = contrast;
    }

    @Override
    void color(float[] c, float x, float y) {
        for (int i = 0; i < 3; i++) c[i] = (c[i] - 0.5f) * contrast + 0.5f;
    }
}
