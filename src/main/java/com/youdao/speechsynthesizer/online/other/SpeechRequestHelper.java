/*
 * Links the synthesizer to the network. buildSpeechUrl turns the parameters into an encrypted
 * query. synthesize and synthesizeBatch start one SpeechDownloader per text and pass its
 * DownloadListener callbacks on to YoudaoSpeechSynthesizerListener. A successful download becomes
 * a TTSResult with error code 0 and the local file path. A failure's numeric code goes through
 * toErrorCode. Both methods return as soon as their downloads start, and callbacks arrive later on
 * each download's own thread, so batch results can come back in any order.
 */
package com.youdao.speechsynthesizer.online.other;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.youdao.sdk.app.EncryptHelper;
import com.youdao.sdk.app.YouDaoApplication;
import com.youdao.speechsynthesizer.online.TTSErrorCode;
import com.youdao.speechsynthesizer.online.TTSResult;
import com.youdao.speechsynthesizer.online.YoudaoSpeechSynthesizerListener;
import com.youdao.speechsynthesizer.online.YoudaoSpeechSynthesizerParameters;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class SpeechRequestHelper {

    /**
     * The plain parameter string goes to EncryptHelper.generateEncryptV1, and its first two
     * results become the s and et query values. The speech.server system property overrides the
     * base address; otherwise the built-in server is used. Returns null for empty input.
     */
    public static String buildSpeechUrl(String input, YoudaoSpeechSynthesizerParameters parameters, Context context) {
        if (TextUtils.isEmpty(input)) return null;
        String[] results = EncryptHelper.generateEncryptV1(parameters.paramString(context, input));
        return System.getProperty("speech.server", "https://openapi.youdao.com") + "/ttsopenapi" + "?" + "s=" + Uri.encode(results[0]) + "&et=" + Uri.encode(results[1]);
    }

    /**
     * Starts all downloads together, one thread per element. Returns without any callback for a
     * null or empty list.
     */
    public static void synthesizeBatch(List<String> inputList, final YoudaoSpeechSynthesizerListener listener, YoudaoSpeechSynthesizerParameters parameters, Context context, final String lookup) {
        if ((null == inputList) || inputList.size() == 0) {
            return;
        }
        // Shared by every download thread in this batch. Each callback, success or failure,
        // increments it once, so counts follow completion order, not list order.
        final AtomicInteger completeNum = new AtomicInteger(0);
        for (int i = 0; i < inputList.size(); i++) {
            final String input = inputList.get(i);
            String url = SpeechRequestHelper.buildSpeechUrl(input, parameters, context);
            // Every element uses the same directory and name settings from parameters. When no
            // name is set, the downloader names each file from the MD5 of its URL.
            SpeechDownloader down = new SpeechDownloader(YouDaoApplication.getApplicationContext(), url, input, parameters.getTimeout(), parameters.getmFormat(), parameters.getFilePath(), parameters.getFileName());
            down.startDownload(new SpeechDownloader.DownloadListener() {

                @Override
                public void onFileReady(String url, String filePath, String input) {
                    TTSResult result = new TTSResult();
                    result.setSpeechUrl(url);
                    result.setInput(input);
                    result.setSpeechFilePath(filePath);
                    result.setErrorCode(0);
                    if (listener != null) {
                        // incrementAndGet is atomic, so two downloads that finish at the same
                        // moment still get distinct counts.
                        listener.onResult(result, input, completeNum.incrementAndGet(), lookup);
                    }
                }

                @Override
                public void onFailure(String url, int errorCode, String input) {
                    TTSErrorCode error = toErrorCode(errorCode);
                    if (listener != null) {
                        listener.onError(error, input, completeNum.incrementAndGet(), lookup);
                    }
                }
            });
        }

    }

    /**
     * Single-text form: one download, and both callbacks report a count of 1. An empty input gives
     * a null URL, which fails on the download thread and is reported as UN_SPECIFIC_ERROR.
     */
    public static void synthesize(String input, final YoudaoSpeechSynthesizerListener listener, YoudaoSpeechSynthesizerParameters parameters, Context context, final String lookup) {

        String url = SpeechRequestHelper.buildSpeechUrl(input, parameters, context);
        SpeechDownloader down = new SpeechDownloader(YouDaoApplication.getApplicationContext(), url, input, parameters.getTimeout(), parameters.getmFormat(), parameters.getFilePath(), parameters.getFileName());

        down.startDownload(new SpeechDownloader.DownloadListener() {
                @Override
                public void onFileReady(String url, String filePath, String input) {
                    TTSResult result = new TTSResult();
                    result.setSpeechUrl(url);
                    result.setInput(input);
                    result.setSpeechFilePath(filePath);
                    result.setErrorCode(0);
                    if (listener != null) {
                        listener.onResult(result, input, 1, lookup);
                    }
                }

                @Override
                public void onFailure(String url, int errorCode, String input) {
                    TTSErrorCode error = toErrorCode(errorCode);
                    if (listener != null) {
                        listener.onError(error, input, 1, lookup);
                    }
                }
            });
    }


    /**
     * Checks the numeric code against each listed value in turn and returns the matching
     * TTSErrorCode. It handles both the server's JSON errorCode and the codes the downloader
     * passes. Any unlisted value, including 0, becomes UN_SPECIFIC_ERROR. For example, 2411 gives
     * TTS_FREQUENCY_ERROR and 999 gives UN_SPECIFIC_ERROR.
     */
    private static TTSErrorCode toErrorCode(int errorCode) {
        if (errorCode == 1) {
            return TTSErrorCode.HTTP_REQUEST_ERROR;
        }
        if (errorCode == 2) {
            return TTSErrorCode.JSON_PARSE_ERROR;
        }
        if(errorCode==100)
            return TTSErrorCode.INPUT_PARAM_ILLEGAL;

        if(errorCode==101)
            return TTSErrorCode.INPUT_PARAM_ILLEGAL_MUST;

        if(errorCode==102)
            return TTSErrorCode.INPUT_PARAM_ILLEGAL_NOT_SPPORT_LANG;
        if(errorCode==103)
            return TTSErrorCode.INPUT_PARAM_ILLEGAL_TEXT_TOO_LONG;
        if(errorCode == 104)
            return TTSErrorCode.INPUT_PARAM_ILLEGAL_VER_NOT_SUPPORTED;
        if(errorCode==105)
            return TTSErrorCode.INPUT_PARAM_ILLEGAL_SIGN_NOT_SUPPORTED;
        if(errorCode==106)
            return TTSErrorCode.INPUT_PARAM_ILLEGAL_RESPONSE;
        if(errorCode==107)
            return TTSErrorCode.INPUT_PARAM_ILLEGAL_ENCRYPT;

        if(errorCode==108)
            return TTSErrorCode.INPUT_PARAM_ILLEGAL_KEY_INVALID;

        if(errorCode==109)
            return TTSErrorCode.INVALID_BATCH_LOG;
        if(errorCode==110)
            return TTSErrorCode.INVALID_INSTANCE_KEY;
        if(errorCode==111)
            return TTSErrorCode.INVALID_DEVELOPERID;
        if(errorCode==112)
            return TTSErrorCode.INVALID_PRODUCTID;
        if(errorCode==113)
            return TTSErrorCode.INVALID_TEXTS_INPUT;

        if(errorCode==201)
            return TTSErrorCode.INPUT_DECRYPTION_ERROR;
        if(errorCode==202)
            return TTSErrorCode.INPUT_DECRYPTION_ERROR_SIGN;
        if(errorCode==203)
            return TTSErrorCode.INVALID_IP;

        if(errorCode==303)
            return TTSErrorCode.SERVER_LOOKUP_ERROR;
        if(errorCode==401)
            return TTSErrorCode.ACCOUNT_OVERDUE_BILL;
        if(errorCode==402)
            return TTSErrorCode.OFFLINE_SDK_UNAVAIABLE;
        if(errorCode==411)
            return TTSErrorCode.TTS_MAX_QUERY_COUNT_ERROR;
        if(errorCode==412)
            return TTSErrorCode.TTS_MAX_QUERY_LENGTH_ERROR;
        // 4001 maps to the same constant as 412.
        if(errorCode==4001)
            return TTSErrorCode.TTS_MAX_QUERY_LENGTH_ERROR;
        if(errorCode==2003)
            return TTSErrorCode.TTS_LANGUAGE_ERROR;
        if(errorCode==2004)
            return TTSErrorCode.TTS_INPUT_TOOLONG_ERROR;
        if(errorCode==2005)
            return TTSErrorCode.TTS_SOUND_TYPE_ERROR;
        if(errorCode==2006)
            return TTSErrorCode.TTS_VOICE_TYPE_ERROR;
        if(errorCode==2201)
            return TTSErrorCode.TTS_SERVER_DECRYPTION_ERROR;
        if(errorCode==2301)
            return TTSErrorCode.TTS_SERVER_ERROR;
        if(errorCode==2411)
            return TTSErrorCode.TTS_FREQUENCY_ERROR;
        if(errorCode== 2412)
            return TTSErrorCode.TTS_MAX_QUERY_TIME_ERROR;


        return TTSErrorCode.UN_SPECIFIC_ERROR;
    }


}
