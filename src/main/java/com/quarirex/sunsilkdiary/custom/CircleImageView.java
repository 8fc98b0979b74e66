package com.quarirex.sunsilkdiary.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image view that shows its image inside the largest circle centred in the view; the corners
 * stay transparent.
 */
public class CircleImageView extends ImageView {

    /**
     * Off-screen copy of the view, reused while the size stays the same.
     */
    private Bitmap layer;
    private int[] pixels;

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        if (width == 0 || height == 0) {
            return;
        }
        if (layer == null || layer.getWidth() != width || layer.getHeight() != height) {
            layer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            pixels = new int[width * height];
        }

        // The image is drawn as usual into the copy, then every pixel outside the circle is
        // cleared. Masking the pixels works on every canvas, also where clipping is not drawn.
        layer.eraseColor(0);
        super.onDraw(new Canvas(layer));
        layer.getPixels(pixels, 0, width, 0, 0, width, height);
        float radius = Math.min(width, height) / 2f;
        float centreX = width / 2f;
        float centreY = height / 2f;
        for (int y = 0; y < height; y++) {
            float dy = y + 0.5f - centreY;
            for (int x = 0; x < width; x++) {
                float dx = x + 0.5f - centreX;
                if (dx * dx + dy * dy > radius * radius) {
                    pixels[y * width + x] = 0;
                }
            }
        }
        layer.setPixels(pixels, 0, width, 0, 0, width, height);
        canvas.drawBitmap(layer, 0, 0, null);
    }
}
