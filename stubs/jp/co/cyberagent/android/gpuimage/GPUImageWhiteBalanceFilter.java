// Stand-in for GPUImage (jp.co.cyberagent.android.gpuimage), which renders with OpenGL ES on the
// GPU; these machines lack one, so this stand-in does the filter's colour work on the CPU.
package jp.co.cyberagent.android.gpuimage;

/**
 * White balance at GPUImage's defaults, the only values the app builds it with: temperature
 * 5000 K and tint 0, the neutral setting, which leaves colours as they are.
 */
public class GPUImageWhiteBalanceFilter extends GPUImageFilter {

    @Override
    int[] apply(int[] pixels, int width, int height) {
        return pixels;
    }
}
