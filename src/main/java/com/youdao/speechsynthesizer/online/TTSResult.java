/*
 * Holds the outcome of one synthesis: the request URL, the input text, the local path of the saved
 * audio, and an error code. success() treats only a code of zero as success. It implements
 * Serializable, so a whole result can be serialized.
 */
package com.youdao.speechsynthesizer.online;

import java.io.Serializable;

public class TTSResult implements Serializable {

    private String speechUrl; //音频播放URL
    private String input; // 客户端输入的查询语句

    private String speechFilePath;

    /**
     * Starts at 0, so a new result reports success until a nonzero code is set.
     */
    private int errorCode = 0;

    public String getSpeechUrl() {
        return speechUrl;
    }

    public void setSpeechUrl(String speechUrl) {
        this.speechUrl = speechUrl;
    }

    public String getInput() {
        return input;
    }

    public void setInput(String input) {
        this.input = input;
    }

    public String getSpeechFilePath() {
        return speechFilePath;
    }

    public void setSpeechFilePath(String speechFilePath) {
        this.speechFilePath = speechFilePath;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }


    public boolean success() {
        return errorCode == 0;
    }


}
