package com.quavavo.health.util;

import android.content.res.Resources;
import android.util.DisplayMetrics;

public class CommUtil {

    /**
     * Screen diagonal in inches, from the pixel size and the dots per inch on each axis. Together
     * with the same pixel size it gives back the screen's dpi.
     */
    public static float getScreenSizeOfDevice() {
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        double x = dm.widthPixels / dm.xdpi;
        double y = dm.heightPixels / dm.ydpi;
        return (float) Math.sqrt(x * x + y * y);
    }
}
