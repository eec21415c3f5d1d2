package com.youdao.sdk.ydtranslate;

import android.content.Context;

public class TranslateSdk {

    /** Signature "v1": MD5 of appKey + input + salt + extra, which the service computes again. */
    public String sign(Context context, String appKey, String input, String salt, String extra, String signType) {
        // context and signType are unused; a null part joins as "null".
        return EncryptionUtil.MD5(appKey + input + salt + extra);
    }
}
