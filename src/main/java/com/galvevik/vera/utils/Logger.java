package com.galvevik.vera.utils;

import android.util.Log;

/**
 * Static logging over android.util.Log, under one tag for the whole app.
 */
public final class Logger {
    private static final String TAG = "Vera";

    private Logger() {
    }

    /**
     * Marks entry into the calling method, which the line names.
     */
    public static void in(String msg) {
        StackTraceElement caller = new Throwable().getStackTrace()[1];
        String className = caller.getClassName();
        Log.d(TAG, "-> " + className.substring(className.lastIndexOf('.') + 1) + "." + caller.getMethodName() + msg);
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }
}
