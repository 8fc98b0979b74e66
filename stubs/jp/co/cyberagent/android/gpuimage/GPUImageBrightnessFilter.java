// Stand-in for GPUImage (jp.co.cyberagent.android.gpuimage), which renders with OpenGL ES on the
// GPU; these machines lack one, so this stand-in does the filter's colour work on the CPU.
package jp.co.cyberagent.android.gpuimage;

/** Adds brightness (-1..1) to each colour channel. */
public class GPUImageBrightnessFilter extends GPUImageColorFilter {
    private final float brightness;

    public GPUImageBrightnessFilter(float brightness) {
        this.brightness = brightness;
    }

    @Override
    void color(float[] c, float x, float y) {
        for (int i = 0; i < 3; i++) c[i] += brightness;
    }
}
