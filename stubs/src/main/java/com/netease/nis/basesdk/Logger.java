/*
 * Stand-in for the maker's base SDK logger (com.netease.nis.basesdk), which is not served:
 * android.util.Log behind an on/off switch and a default tag, with the members the OCR SDK calls.
 */
package com.netease.nis.basesdk;

import android.util.Log;

public final class Logger {

    private static boolean enabled = false;
    private static String tag = "basesdk";

    public static void enableLog(boolean enable) {
        enabled = enable;
    }

    public static void setTag(String newTag) {
        tag = newTag;
    }

    public static void i(String msg) {
        i(tag, msg);
    }

    public static void i(String logTag, String msg) {
        if (enabled) {
            Log.i(logTag, String.valueOf(msg));
        }
    }

    public static void d(String msg) {
        d(tag, msg);
    }

    public static void d(String logTag, String msg) {
        if (enabled) {
            Log.d(logTag, String.valueOf(msg));
        }
    }

    public static void e(String msg) {
        e(tag, msg);
    }

    public static void e(String logTag, String msg) {
        if (enabled) {
            Log.e(logTag, String.valueOf(msg));
        }
    }
}
