/*
 * Replacement for OkGo 3.x's com.lzy.okgo.utils.OkLogger (registry does not serve OkGo): writes a
 * throwable's stack trace to the Android log.
 */
package com.lzy.okgo.utils;

import android.util.Log;

public class OkLogger {
    private static final String TAG = "OkGo";

    public static void printStackTrace(Throwable t) {
        if (t != null) Log.w(TAG, Log.getStackTraceString(t));
    }
}
