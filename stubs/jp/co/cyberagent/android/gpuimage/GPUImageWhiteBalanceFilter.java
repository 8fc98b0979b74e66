// Stand-in for GPUImage (jp.co.cyberagent.android.gpuimage), which renders with OpenGL ES on the
// GPU; these machines lack one, so this stand-in does the filter's colour work on the CPU.
package jp.co.cyberagent.android.gpuimage;

/**
 * White balance with GPUImage's defaults: temperature 5000 K and tint 0, the neutral setting.
 * Tint shifts Q in YIQ space; a temperature off 5000 K mixes in a warm overlay.
 */
public class GPUImageWhiteBalanceFilter extends GPUImageColorFilter {
    private static final float[] WARM = {0.93f, 0.54f, 0.0f};
    private final float temperature = 5000.0f;
    private final float tint = 0.0f;

    @Override
    void color(float[] c, float x, float y) {
        float mix = temperature < 5000 ? 0.0004f * (temperature - 5000) : 0.00006f * (temperature - 5000);
        float yPrime = 0.299f * c[0] + 0.587f * c[1] + 0.114f * c[2];
        float i = 0.596f * c[0] - 0.274f * c[1] - 0.322f * c[2];
        float q = 0.212f * c[0] - 0.523f * c[1] + 0.311f * c[2];
        q = Math.max(-0.5226f, Math.min(0.5226f, q + tint * 0.5226f * 0.1f));
        float[] rgb = {yPrime + 0.956f * i + 0.621f * q, yPrime - 0.272f * i - 0.647f * q, yPrime - 1.105f * i + 1.702f * q};
        for (int k = 0; k < 3; k++) {
            float overlay = rgb[k] < 0.5f ? 2 * rgb[k] * WARM[k] : 1 - 2 * (1 - rgb[k]) * (1 - WARM[k]);
            c[k] = rgb[k] + (overlay - rgb[k]) * mix;
        }
    }
}
