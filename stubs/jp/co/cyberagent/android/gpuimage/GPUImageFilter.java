// Stand-in for GPUImage (jp.co.cyberagent.android.gpuimage), which renders with OpenGL ES on the
// GPU; these machines lack one, so this stand-in does each filter's colour work on the CPU with
// Bitmap pixels.
package jp.co.cyberagent.android.gpuimage;

/** Base of all filters. */
public abstract class GPUImageFilter {

    /** Returns the filtered pixels (ARGB, not premultiplied) of a width x height image. */
    abstract int[] apply(int[] pixels, int width, int height);

    /** Packs r, g, b, a in 0..1 (clamped) into an ARGB int. */
    static int pack(float[] c) {
        return channel(c[3]) << 24 | channel(c[0]) << 16 | channel(c[1]) << 8 | channel(c[2]);
    }

    /** Unpacks an ARGB int into r, g, b, a in 0..1. */
    static void unpack(int pixel, float[] c) {
        c[0] = (pixel >> 16 & 0xff) / 255f;
        c[1] = (pixel >> 8 & 0xff) / 255f;
        c[2] = (pixel & 0xff) / 255f;
        c[3] = (pixel >>> 24) / 255f;
    }

    private static int channel(float value) {
        return Math.round(Math.max(0f, Math.min(1f, value)) * 255f);
    }
}
