// A stand-in for the outside ad SDK, which can't be had here: only what the banner parts call.
package com.appnext.core;

import android.util.Log;

public class Logger {
    public static final String TAG = "AdSdk";

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void logException(Throwable t) {
        Log.e(TAG, String.valueOf(t.getMessage()), t);
    }
}
