/*
 * Thin wrapper over android.util.Log that drops every call while the shared static DEBUG flag is
 * off. It also drops calls whose message or throwable is null. The tag comes from an explicit
 * string, a fixed default tag, or the simple class name of a passed object via getPureClassName.
 */
package com.calnenex.osdk.util;

import android.util.Log;

/**
 * Description:[打印日志]
 */
public class EcgLog {

    /**
     * Starts true, so logging is on until initLog(false) is called; every caller in the process
     * shares this flag.
     */
    private static boolean DEBUG = true;
    private static final String DEBUG_TAG = "ecg_osdk_debug";

    public static void initLog(boolean isDebug) {
        DEBUG = isDebug;
    }

    public static boolean getDebug() {
        return DEBUG;
    }

    public static void e(Object cls, String msg) {
        if (DEBUG && msg != null) {
            Log.e(getPureClassName(cls), msg);
        }
    }

    public static void e(String tag, String msg) {
        if (DEBUG && msg != null) {
            Log.e(tag, msg);
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (DEBUG && msg != null && tr != null) {
            Log.e(tag, msg, tr);
        }
    }

    /**
     * The tag is also used as the message text.
     */
    public static void e(String tag, Throwable tr) {
        if (DEBUG && tr != null) {
            Log.e(tag, tag, tr);
        }
    }

    public static void e(String msg) {
        if (DEBUG && msg != null) {
            Log.e(DEBUG_TAG, msg);
        }
    }

    public static void d(Object cls, String msg) {
        if (DEBUG && msg != null) {
            Log.d(getPureClassName(cls), msg);
        }
    }

    public static void d(String tag, String msg) {
        if (DEBUG && msg != null) {
            Log.d(tag, msg);
        }
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (DEBUG && msg != null && tr != null) {
            Log.d(tag, msg, tr);
        }
    }

    public static void d(String msg) {
        if (DEBUG && msg != null) {
            Log.d(DEBUG_TAG, msg);
        }
    }

    public static void i(Object cls, String msg) {
        if (DEBUG && msg != null) {
            Log.i(getPureClassName(cls), msg);

        }
    }

    public static void i(String msg) {
        if (DEBUG && msg != null) {
            Log.i(DEBUG_TAG, msg);

        }
    }

    public static void w(Object cls, String msg) {
        if (DEBUG && msg != null) {
            Log.w(getPureClassName(cls), msg);
        }
    }

    public static void w(String msg) {
        if (DEBUG && msg != null) {
            Log.w(DEBUG_TAG, msg);
        }
    }

    /**
     * Logs only the throwable's stack trace, with an empty message, at warning level; je does the
     * same at error level.
     */
    public static void jw(Object cls, Throwable tr) {
        if (DEBUG && tr != null) {
            Log.w(getPureClassName(cls), "", tr);
        }
    }

    public static void je(Object cls, Throwable tr) {
        if (DEBUG && tr != null) {
            Log.e(getPureClassName(cls), "", tr);
        }
    }

    /**
     * A String is used as the tag as it stands, as NumUtil does with "NumUtil". Any other object
     * gives the text after the last dot of its class name, so com.calnenex.osdk.util.EcgUtil
     * becomes EcgUtil. cls must not be null, because getClass is called on it.
     */
    private static String getPureClassName(Object cls) {
        String tag = null;

        String clsName = cls.getClass().getName();
        if ("java.lang.String".equals(clsName)) {
            tag = cls.toString();
        } else {
            int lastDot = clsName.lastIndexOf('.');
            if (lastDot > 0) {
                tag = clsName.substring(lastDot + 1);
            } else {
                tag = clsName;
            }
        }

        return tag;
    }
}
