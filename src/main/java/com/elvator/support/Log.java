package com.elvator.support;

/**
 * The support library's debug log.
 */
public class Log {
    private static final String TAG = "elvator";

    public static void d(String message) {
        android.util.Log.d(TAG, message);
    }
}
