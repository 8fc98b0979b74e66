// Stand-in for GPUImage (jp.co.cyberagent.android.gpuimage), which renders with OpenGL ES on the
// GPU; these machines lack one, so this stand-in does each filter's colour work on the CPU with
// Bitmap pixels.
package jp.co.cyberagent.android.gpuimage;

/** A filter that changes each pixel's colour on its own (the stand-in's shared pixel loop). */
abstract class GPUImageColorFilter extends GPUImageFilter {

    @Override
    int[] apply(int[] pixels, int width, int height) {
        int[] result = new int[pixels.length];
        float[] c = new float[4];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = y * width + x;
                unpack(pixels[i], c);
                color(c, (x + 0.5f) / width, (y + 0.5f) / height);
                result[i] = pack(c);
            }
        }
        return result;
    }

    /** Changes one colour c (r, g, b, a in 0..1) found at (x, y), both in 0..1 of the image. */
    abstract void color(float[] c, float x, float y);

    /** Luminance with the weights GPUImage's shaders use. */
    static float luminance(float[] c) {
        return 0.2125f * c[0] + 0.7154f * c[1] + 0.0721f * c[2];
    }
}
