// Stand-in for GPUImage (jp.co.cyberagent.android.gpuimage), which renders with OpenGL ES on the
// GPU; these machines lack one, so this stand-in does the filter's colour work on the CPU.
package jp.co.cyberagent.android.gpuimage;

/** Multiplies each channel by 2 to the power of exposure. */
public class GPUImageExposureFilter extends GPUImageColorFilter {
    private final float exposure;

    public GPUImageExposureFilter(float exposure) {
        this.exposure = exposure;
    }

    @Override
    void color(float[] c, float x, float y) {
        float scale = (float) Math.pow(2.0, exposure);
        for (int i = 0; i < 3; i++) c[i] *= scale;
    }
}
