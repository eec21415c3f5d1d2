package com.youdao.sdk.app;

/**
 * Languages of the text to speak, each with the code sent as langType.
 */
public enum Language {
    /**
     * getCode() is the langType value, for example "en" here.
     */
    ENGLISH("en");

    private final String code;

    Language(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
