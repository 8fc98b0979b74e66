// Stand-in for GPUImage (jp.co.cyberagent.android.gpuimage), which renders with OpenGL ES on the
// GPU; these machines lack one, so this stand-in does the filter's colour work on the CPU.
package jp.co.cyberagent.android.gpuimage;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Maps each channel through tone curves: its own channel curve, then the composite RGB curve.
 * Without a curve file every curve is the identity.
 */
public class GPUImageToneCurveFilter extends GPUImageColorFilter {
    /** Lookup tables 0..255 -> 0..255: composite RGB, red, green, blue. */
    private final int[][] curves = new int[4][];

    public GPUImageToneCurveFilter() {
        for (int k = 0; k < 4; k++) curves[k] = table(new int[][]{{0, 0}, {255, 255}});
    }

    /**
     * Reads a Photoshop .acv curve file and closes the stream: big-endian shorts giving the
     * version, the curve count, then per curve a point count and (output, input) pairs in 0..255.
     * The curves are composite RGB, red, green and blue; missing ones stay the identity.
     */
    public void setFromCurveFileInputStream(InputStream input) {
        try {
            DataInputStream in = new DataInputStream(input);
            try {
                in.readShort();
                int count = in.readShort();
                for (int k = 0; k < count; k++) {
                    int[][] points = new int[in.readShort()][];
                    for (int p = 0; p < points.length; p++) {
                        int output = in.readShort();
                        points[p] = new int[]{in.readShort(), output};
                    }
                    if (k < 4 && points.length > 0) curves[k] = table(points);
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Unreadable curve file", e);
        }
    }

    /** A 256-entry table joining (input, output) points, sorted by input, with straight lines. */
    private static int[] table(int[][] points) {
        int[] table = new int[256];
        for (int i = 0; i < 256; i++) {
            int p = 0;
            while (p < points.length - 1 && points[p + 1][0] <= i) p++;
            int[] a = points[p];
            int[] b = points[Math.min(p + 1, points.length - 1)];
            float value = i <= a[0] || b[0] == a[0] ? a[1] : a[1] + (b[1] - a[1]) * (i - a[0]) / (float) (b[0] - a[0]);
            table[i] = Math.max(0, Math.min(255, Math.round(value)));
        }
        return table;
    }

    @Override
    void color(float[] c, float x, float y) {
        for (int i = 0; i < 3; i++) {
            int level = Math.round(Math.max(0f, Math.min(1f, c[i])) * 255f);
            c[i] = curves[0][curves[i + 1][level]] / 255f;
        }
    }
}
