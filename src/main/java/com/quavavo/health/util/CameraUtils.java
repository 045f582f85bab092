package com.quavavo.health.util;

import android.content.Context;
import android.hardware.Camera;
import android.util.DisplayMetrics;

import java.util.List;

public class CameraUtils {
    private static int screenLong;
    private static int screenShort;

    /**
     * Keeps the screen size that findBestPreviewResolution matches against.
     */
    public static void init(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        screenLong = Math.max(dm.widthPixels, dm.heightPixels);
        screenShort = Math.min(dm.widthPixels, dm.heightPixels);
    }

    /**
     * The supported preview size whose aspect ratio is closest to the screen's, the larger one on
     * a tie. Preview sizes are landscape, so the screen is compared long side to long side. The
     * camera's current preview size when it lists none, or before init.
     */
    public static Camera.Size findBestPreviewResolution(Camera camera) {
        Camera.Parameters parameters = camera.getParameters();
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes == null || sizes.isEmpty() || screenShort == 0) {
            return parameters.getPreviewSize();
        }
        double screenRatio = (double) screenLong / screenShort;
        Camera.Size best = null;
        double bestDiff = Double.MAX_VALUE;
        for (Camera.Size size : sizes) {
            double ratio = (double) Math.max(size.width, size.height) / Math.min(size.width, size.height);
            double diff = Math.abs(ratio - screenRatio);
            if (best == null || diff < bestDiff - 0.001
                    || (Math.abs(diff - bestDiff) <= 0.001 && size.width * size.height > best.width * best.height)) {
                best = size;
                bestDiff = diff;
            }
        }
        return best;
    }
}
