package com.rensato.impl;

import android.util.Log;

/**
 * Writes every line under one logcat tag, which About's "send logs" collects. The caller's tag
 * starts the message. Debug lines are written only when BuildConfig.LOGGING is on.
 */
public class LogService {
    private static final String TAG = "Flywheel";

    public static void d(String tag, String msg) {
        if (BuildConfig.LOGGING) {
            Log.d(TAG, tag + ": " + msg);
        }
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (BuildConfig.LOGGING) {
            Log.d(TAG, tag + ": " + msg, tr);
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(TAG, tag + ": " + msg, tr);
    }
}
