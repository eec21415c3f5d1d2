package com.youdao.sdk.common;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Gives the parameters common to every request, in a new map that the caller adds its own to.
 */
public class YDUrlGenerator {

    private String appKey;

    public YDUrlGenerator(Context context) {
    }

    public YDUrlGenerator withAppKey(String appKey) {
        this.appKey = appKey;
        return this;
    }

    public Map<String, String> generateUrlMap() {
        Map<String, String> map = new HashMap<>();
        // Put even when null, so skipping withAppKey gives a null value, not a missing key.
        map.put("appKey", appKey);
        return map;
    }
}
