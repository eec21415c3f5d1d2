/*
 * Per-input callbacks. The count is 1 for a single request and a running total of finished items
 * in a batch.
 */
package com.youdao.speechsynthesizer.online;

public interface YoudaoSpeechSynthesizerListener {

    void onResult(TTSResult result, String input, int totalNum, String lookupCode);

    void onError(TTSErrorCode error, String input, int completeNum, String lookupCode);
}
