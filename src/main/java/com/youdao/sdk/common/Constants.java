package com.youdao.sdk.common;

public class Constants {

    /** Audio format, also the extension of the written file. */
    public static final String SOUND_OUTPUT_WAV = "wav";

    /**
     * Sent as the voice parameter; the tests expect voice=0.
     */
    public static final String VOICE_GIRL_TTS = "0";
}
