/*
 * Writes error messages, with or without a throwable, to the Android log under one fixed tag.
 */
package com.youdao.sdk.common;

import android.util.Log;

public class YouDaoLog {

    private static final String TAG = "YouDaoSDK";

    public static void e(String message) {
        Log.e(TAG, message);
    }

    public static void e(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }
}
