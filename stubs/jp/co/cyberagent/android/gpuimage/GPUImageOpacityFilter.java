// Stand-in for GPUImage (jp.co.cyberagent.android.gpuimage), which renders with OpenGL ES on the
// GPU; these machines lack one, so this stand-in does the filter's colour work on the CPU.
package jp.co.cyberagent.android.gpuimage;

/** Multiplies alpha by opacity (1 keeps the image). */
public class GPUImageOpacityFilter extends GPUImageColorFilter {
    private final float opacity;

    public GPUImageOpacityFilter(float opacity) {
        this.opacity = opacity;
    }

    @Override
    void color(float[] c, float x, float y) {
        c[3] *= opacity;
    }
}
