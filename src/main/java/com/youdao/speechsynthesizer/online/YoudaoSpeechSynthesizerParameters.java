/*
 * An immutable set of synthesis options, filled in through the nested Builder and turned into the
 * URL-encoded query string that SpeechRequestHelper encrypts into the request URL. Builder
 * defaults are the Constants WAV format and voice, with speed and volume at 1.0. The other fields
 * stay null or 0 until they are set. params() adds the text, a random salt and a signature on top
 * of the base map from YDUrlGenerator, and paramString() joins its non-empty entries. The app key
 * is read from YouDaoApplication on each call and is not stored here.
 */
package com.youdao.speechsynthesizer.online;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.youdao.sdk.app.Language;
import com.youdao.sdk.app.YouDaoApplication;
import com.youdao.sdk.common.Constants;
import com.youdao.sdk.common.YDUrlGenerator;
import com.youdao.sdk.ydtranslate.TranslateSdk;

import java.util.Map;
import java.security.SecureRandom;

public final class YoudaoSpeechSynthesizerParameters {

    private final String mSource;
    private final String mLanType;
    private final int mTimeout;
    private final String mFormat;
    private final String mVoice;
    private final float mSpeed;
    private final float mVolume;
    private final String filePath;
    private final String fileName;


    /**
     * SpeechRequestHelper passes this value to the downloader, which uses it as the extension of
     * the saved file.
     */
    public String getmFormat() {
        return mFormat;
    }

    public static final class Builder {
        private String lanType;
        private String source;
        /**
         * If timeout is never set it stays 0: getTimeout then returns 10000 and params leaves out
         * the timeout key.
         */
        private int timeout;
        private String format = Constants.SOUND_OUTPUT_WAV;
        private String voice = Constants.VOICE_GIRL_TTS;
        private float speed =1.0f;
        private float volume =1.0f;
        private String filePath;
        private String fileName;


        public final Builder lanType(String val) {
            lanType = val;
            return this;
        }

        public final Builder timeout(int val) {
            timeout = val;
            return this;
        }

        public final Builder format(String val) {
            format = val;
            return this;
        }

        public final Builder voice(String val) {
            voice = val;
            return this;
        }

        public final Builder speed(float val) {
            speed = val;
            return this;
        }

        public final Builder source(String val) {
            source = val;
            return this;
        }

        public final Builder filePath(String filePath) {
            this.filePath = filePath;
            return this;
        }

        public final Builder fileName(String fileName){
            this.fileName = fileName;
            return this;
        }

        public final Builder volume(float val) {
            volume = val;
            return this;
        }

        public final YoudaoSpeechSynthesizerParameters build() {
            return new YoudaoSpeechSynthesizerParameters(this);
        }
    }


    /**
     * @see Builder
     */
    public YoudaoSpeechSynthesizerParameters(Builder builder) {
        // Copies each builder field once, so later changes to the builder do not affect this
        // instance.
        this.mTimeout = builder.timeout;
        this.mSource = builder.source;
        this.mLanType = builder.lanType;
        this.mFormat = builder.format;
        this.mVoice = builder.voice;
        this.mSpeed = builder.speed;
        this.mVolume = builder.volume;
        this.filePath = builder.filePath;
        this.fileName = builder.fileName;
    }

    /**
     * @return 源语言类型
     */
    public final String getLanType() {
        // A null or empty language falls back to the English code from Language.
        return TextUtils.isEmpty(mLanType) ? Language.ENGLISH.getCode() : mLanType;
    }
    /**
     * @return filePath
     */
    public String getFilePath(){
        return filePath;
    }
    public String getFileName(){
        return fileName;
    }

    /**
     * @return appkey
     */
    public final String getAppKey() {
        return YouDaoApplication.mAppKey;
    }

    /**
     * @return 超时时间，若小于1，则采用默认值10000
     */
    public final int getTimeout() {
        // For example, timeout(0) or timeout(-5) gives 10000 here, while timeout(3000) gives 3000.
        return mTimeout < 1 ? 10000 : mTimeout;
    }

    /**
     * @return 生成请求参数map
     */
    Map<String, String> params(Context context, String input) {
        String appKey = getAppKey();
        YDUrlGenerator generator = new YDUrlGenerator(context);
        generator.withAppKey(appKey);
        Map<String, String> paramMap = generator.generateUrlMap();
        // The salt is in the range [0, Integer.MAX_VALUE) and is new on each call. The same value
        // goes into the signature and into the salt entry below.
        int salt = new SecureRandom().nextInt(Integer.MAX_VALUE);
        String signType = "v1";
        // The sign is computed over the app key, the input and this salt, with sign type v1. The
        // matching salt and signType values are put into the map so they travel with the request.
        String sign = new TranslateSdk().sign(context, appKey, input, String.valueOf(salt), "", signType);
        paramMap.put("q", input);
        paramMap.put("langType",getLanType());
        paramMap.put("type","1");
        paramMap.put("channel","1");
        paramMap.put("salt", String.valueOf(salt));
        paramMap.put("signType", signType);
        paramMap.put("sign", sign);
        paramMap.put("source",mSource);
        paramMap.put("format",mFormat);
        paramMap.put("voice",mVoice);
        // String concatenation turns the floats into text such as "1.0".
        paramMap.put("speed",mSpeed+"");
        paramMap.put("volume",mVolume+"");
        // This uses the raw field rather than getTimeout, so the key is sent only when a timeout
        // above 0 was set.
        if (mTimeout > 0) {
            paramMap.put("timeout", String.valueOf(mTimeout));
        }
        return paramMap;
    }

    /**
     * @param input 待合成文本
     * @return 生成请求参数字符串
     */
    public String paramString(Context context, String input) {
        // Entries whose value is null or empty are dropped. Each kept value is percent-encoded
        // with Uri.encode and followed by "&", so a non-empty result always ends with "&". Keys
        // appear in the map's own iteration order.
        Map<String, String> paramMap = params(context, input);
        StringBuilder paramBuilder = new StringBuilder("");
        for (Map.Entry<String, String> entry : paramMap.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (!TextUtils.isEmpty(value)) {
                paramBuilder.append(key).append("=").append(Uri.encode(value)).append("&");
            }
        }
        return paramBuilder.toString();
    }
}
