// Stand-in for GPUImage (jp.co.cyberagent.android.gpuimage), which renders with OpenGL ES on the
// GPU; these machines lack one, so this stand-in does the filter's colour work on the CPU.
package jp.co.cyberagent.android.gpuimage;

import java.util.Arrays;

/**
 * Sharpens with GPUImage's 3x3 kernel: the centre times (1 + 4 * sharpness) less its four
 * neighbours times sharpness (edge pixels reuse themselves as missing neighbours).
 */
public class GPUImageSharpenFilter extends GPUImageFilter {
    private final float sharpness;

    public GPUImageSharpenFilter(float sharpness) {
        this.sharpness = sharpness;
    }

    @Override
    int[] apply(int[] pixels, int width, int height) {
        int[] result = new int[pixels.length];
        float[] c = new float[4];
        float[] n = new float[4];
        float[] sum = new float[3];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                unpack(pixels[y * width + x], c);
                Arrays.fill(sum, 0f);
                int[] neighbours = {y * width + Math.max(x - 1, 0), y * width + Math.min(x + 1, width - 1),
                        Math.max(y - 1, 0) * width + x, Math.min(y + 1, height - 1) * width + x};
                for (int k : neighbours) {
                    unpack(pixels[k], n);
                    for (int i = 0; i < 3; i++) sum[i] += n[i];
                }
                for (int i = 0; i < 3; i++) c[i] = c[i] * (1 + 4 * sharpness) - sum[i] * sharpness;
                result[y * width + x] = pack(c);
            }
        }
        return result;
    }
}
