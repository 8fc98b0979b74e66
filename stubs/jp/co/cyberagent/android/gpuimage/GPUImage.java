// Stand-in for GPUImage (jp.co.cyberagent.android.gpuimage), which renders with OpenGL ES on the
// GPU; these machines lack one, so this stand-in does each filter's colour work on the CPU with
// Bitmap pixels.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;

/** Renders one image through one filter. */
public class GPUImage {
    private Bitmap image;
    private GPUImageFilter filter;

    /** The context is only needed to reach the GPU, which the CPU stand-in does not use. */
    public GPUImage(Context context) {
    }

    public void setImage(Bitmap bitmap) {
        image = bitmap;
    }

    public void setFilter(GPUImageFilter filter) {
        this.filter = filter;
    }

    /**
     * Returns a new bitmap: a mutable ARGB_8888 copy of the image with the filter applied to its
     * pixels. The image itself is left as it is.
     */
    public Bitmap getBitmapWithFilterApplied() {
        if (image == null) throw new IllegalStateException("No image set");
        Bitmap result = image.copy(Bitmap.Config.ARGB_8888, true);
        if (filter != null) {
            int width = result.getWidth();
            int height = result.getHeight();
            int[] pixels = new int[width * height];
            result.getPixels(pixels, 0, width, 0, 0, width, height);
            result.setPixels(filter.apply(pixels, width, height), 0, width, 0, 0, width, height);
        }
        return result;
    }
}
