/*
 * Runs under Robolectric with a simulated application and takes the app key from -Dexample.appKey.
 * It grants storage write permission and writes into a new temp directory. Texts are spoken one at
 * a time: each call blocks on its own latch until the listener reports either a file or an error.
 */
package com.youdao.speechsynthesizer.online;

import android.Manifest;
import android.app.Application;

import com.youdao.sdk.app.YouDaoApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

/**
 * The README's example, an app's part: start the library, then speak each text of
 * -Dexample.texts (split at "|") into a file and print where it went.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeakExample {

    @Test
    public void speak() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        YouDaoApplication.init(app, System.getProperty("example.appKey"));
        // Without this grant the synthesizer reports STORAGE_PERMISSION_ERROR, as
        // SpeechSynthesisTest shows.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        YoudaoSpeechSynthesizerParameters parameters = new YoudaoSpeechSynthesizerParameters.Builder()
                .filePath(Files.createTempDirectory("speech") + "/")
                .build();
        // split takes a regular expression, so the bar is escaped. When no property is set, only
        // "Hello world" is spoken.
        for (String text : System.getProperty("example.texts", "Hello world").split("\\|")) {
            CountDownLatch done = new CountDownLatch(1);
            // The text is also passed as the lookup code, which the listener gets back.
            YoudaoSpeechSynthesizer.getInstance(parameters).synthesizeAndCache(text, new YoudaoSpeechSynthesizerListener() {
                @Override
                public void onResult(TTSResult result, String input, int totalNum, String lookupCode) {
                    File file = new File(result.getSpeechFilePath());
                    System.out.println(input + " -> " + file + " (" + file.length() + " bytes)");
                    done.countDown();
                }

                @Override
                public void onError(TTSErrorCode error, String input, int completeNum, String lookupCode) {
                    System.out.println(input + " -> " + error + " (" + error.getCode() + ")");
                    done.countDown();
                }
            }, text);
            // Callbacks arrive on other threads. Waiting here keeps the texts in order and keeps
            // the method from returning before the last one is done.
            done.await();
        }
    }
}
