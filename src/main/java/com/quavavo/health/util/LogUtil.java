package com.quavavo.health.util;

import android.util.Log;

public class LogUtil {

    /**
     * A null message is logged as "null"; Log itself refuses null.
     */
    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
