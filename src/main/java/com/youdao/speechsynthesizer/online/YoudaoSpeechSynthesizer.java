/*
 * Checks a synthesis request and then hands it to SpeechRequestHelper, which builds the signed URL
 * and downloads the audio on a background thread. Each instance keeps only the parameters it was
 * created with. The static factory creates a new instance on every call, and nothing is shared
 * between instances. Errors found here go to the listener's onError: the count is 1 for a single
 * input and 0 for an empty list. A null listener is only logged, because there is nothing to call
 * back.
 */
package com.youdao.speechsynthesizer.online;

import android.content.Context;
import android.text.TextUtils;

import com.youdao.sdk.app.YouDaoApplication;
import com.youdao.sdk.common.AndroidUtils;
import com.youdao.sdk.common.YouDaoLog;
import com.youdao.speechsynthesizer.online.other.SpeechRequestHelper;

import java.util.List;

public class YoudaoSpeechSynthesizer {


    YoudaoSpeechSynthesizerParameters parameters;

    /**
     * Returns a new instance on every call, so two calls with the same parameters give two
     * separate objects.
     */
    public static YoudaoSpeechSynthesizer getInstance(YoudaoSpeechSynthesizerParameters parameters) {
        return new YoudaoSpeechSynthesizer(parameters);
    }

    private YoudaoSpeechSynthesizer(YoudaoSpeechSynthesizerParameters parameters) {
        this.parameters = parameters;
    }


    private String speakUrl = null;

    /**
     * Builds only the request URL and starts no download. Returns null when the application
     * context is not set. buildSpeechUrl also returns null for empty input.
     */
    private String synthesize(String input) {
        final Context applicationContext = YouDaoApplication.getApplicationContext();
        if (applicationContext == null) {
            YouDaoLog.e("This application may be not init,please use YouDaoApplication init");
            return null;
        }
        return SpeechRequestHelper.buildSpeechUrl(input, parameters, applicationContext);
    }

    /**
     * 合成并缓存
     *
     * @param listener 回调
     */
    public void synthesizeAndCache(final String input, final YoudaoSpeechSynthesizerListener listener, String lookupCode) {
        // The checks run in this order: null listener, missing context, empty input, then storage
        // write permission. The first failure ends the call, and every onError here reports a
        // count of 1.
        if (listener == null) {
            YouDaoLog.e("translate result callback is null listener!");
            return;
        }

        final Context applicationContext = YouDaoApplication.getApplicationContext();
        if (applicationContext == null) {
            YouDaoLog.e("This application may be not init,please use YouDaoApplication init");
            listener.onError(TTSErrorCode.INPUT_PARAM_ILLEGAL_KEY_INVALID,input,1,lookupCode);
            return;
        }
        if (TextUtils.isEmpty(input)) {
            listener.onError(TTSErrorCode.INPUT_PARAM_ILLEGAL_MUST,input,1,lookupCode);
            return;
        }

        // The downloader writes audio to disk, so write permission is checked before any request
        // starts. When all checks pass, the method returns at once and the result arrives later on
        // the download thread.
        if (!AndroidUtils.isPermissionGranted(YouDaoApplication.getApplicationContext(), "android.permission.WRITE_EXTERNAL_STORAGE")) {
            YouDaoLog.e("lookup failed, storage permission request.");
            listener.onError(TTSErrorCode.STORAGE_PERMISSION_ERROR,input,1,lookupCode);
            return;
        }
        SpeechRequestHelper.synthesize(input, listener, parameters, applicationContext,lookupCode);


    }
    /**
     * Batch form. A null or empty list is reported with a null input and a count of 0. Otherwise
     * each element gets its own download and its own callback.
     */
    private void synthesizeAndCacheList(final List<String> inputList, final YoudaoSpeechSynthesizerListener listener, String lookupCode) {
        if (listener == null) {
            YouDaoLog.e("translate result callback is null listener!");
            return;
        }
        if (inputList == null||inputList.size()==0) {
            listener.onError(TTSErrorCode.INPUT_PARAM_ILLEGAL_MUST,null,0,lookupCode);
            return;

        }
        final Context applicationContext = YouDaoApplication.getApplicationContext();
        if (applicationContext == null) {
            YouDaoLog.e("This application may be not init,please use YouDaoApplication init");
        }

        SpeechRequestHelper.synthesizeBatch(inputList, listener, parameters, applicationContext,lookupCode);


    }



}
