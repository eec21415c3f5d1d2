package com.youdao.sdk.app;

import android.content.Context;

/**
 * Holds what the app hands over at start: the application context and its app key.
 */
public class YouDaoApplication {

    public static String mAppKey;

    private static Context sContext;

    public static void init(Context context, String appKey) {
        // Keeping the application context stops this static from holding an Activity alive.
        sContext = context.getApplicationContext();
        mAppKey = appKey;
    }

    public static Context getApplicationContext() {
        return sContext;
    }
}
