// Stand-in for GPUImage (jp.co.cyberagent.android.gpuimage), which renders with OpenGL ES on the
// GPU; these machines lack one, so this stand-in does the filter's colour work on the CPU.
package jp.co.cyberagent.android.gpuimage;

/** Rotates each colour's hue in YIQ space by the given degrees (360 is a full turn). */
public class GPUImageHueFilter extends GPUImageColorFilter {
    private final float radians;

    public GPUImageHueFilter(float hue) {
        radians = (float) Math.toRadians(hue % 360.0f);
    }

    @Override
    void color(float[] c, float x, float y) {
        float yPrime = 0.299f * c[0] + 0.587f * c[1] + 0.114f * c[2];
        float i = 0.595716f * c[0] - 0.274453f * c[1] - 0.321263f * c[2];
        float q = 0.211456f * c[0] - 0.522591f * c[1] + 0.31135f * c[2];
        double hue = Math.atan2(q, i) - radians;
        double chroma = Math.sqrt(i * i + q * q);
        i = (float) (chroma * Math.cos(hue));
        q = (float) (chroma * Math.sin(hue));
        c[0] = yPrime + 0.9563f * i + 0.6210f * q;
        c[1] = yPrime - 0.2721f * i - 0.6474f * q;
        c[2] = yPrime - 1.1070f * i + 1.7046f * q;
    }
}
