// Stand-in for GPUImage (jp.co.cyberagent.android.gpuimage), which renders with OpenGL ES on the
// GPU; these machines lack one, so this stand-in does the filter's colour work on the CPU.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.PointF;

/**
 * Mixes each colour towards the vignette colour by its distance from the centre (in 0..1 image
 * coordinates): none up to start, fully at end, smoothly between.
 */
public class GPUImageVignetteFilter extends GPUImageColorFilter {
    private final float centerX;
    private final float centerY;
    private final float[] vignetteColor;
    private final float start;
    private final float end;

    public GPUImageVignetteFilter(PointF center, float[] color, float start, float end) {
        centerX = center.x;
        centerY = center.y;
        vignetteColor = color;
        this.start = start;
        this.end = end;
    }

    @Override
    void color(float[] c, float x, float y) {
        float d = (float) Math.hypot(x - centerX, y - centerY);
        float t = Math.max(0f, Math.min(1f, (d - start) / (end - start)));
        float percent = t * t * (3 - 2 * t);
        for (int i = 0; i < 3; i++) c[i] += (vignetteColor[i] - c[i]) * percent;
    }
}
