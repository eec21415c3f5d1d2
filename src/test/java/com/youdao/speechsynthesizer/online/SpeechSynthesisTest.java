/*
 * Tests each library entry point end to end under Robolectric against the local speech service.
 * The class starts the service once on a free port and gives its address to the library through
 * the speech.server system property. Before each test the static start state is cleared and a new
 * temp directory is made; start then initialises the library with a key and grants storage
 * permission. Callbacks come from other threads, so Calls records each one as a string and counts
 * down a latch. The assertions compare those strings and the WAV files that were written.
 */
package com.youdao.speechsynthesizer.online;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Context;

import com.sun.net.httpserver.HttpServer;
import com.youdao.sdk.app.YouDaoApplication;
import com.youdao.sdk.ydtranslate.EncryptionUtil;
import com.youdao.speechsynthesizer.online.other.SpeechDownloader;
import com.youdao.speechsynthesizer.online.other.SpeechRequestHelper;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import speechservice.SpeechService;

/** Each use of the library, as an app makes it, against the speech service's stand-in on a free port. */
@RunWith(RobolectricTestRunner.class)
public class SpeechSynthesisTest {

    /**
     * This is the only key the service accepts. Any other key gets error 108, which the library
     * reports as INPUT_PARAM_ILLEGAL_KEY_INVALID.
     */
    private static final String APP_KEY = "test-app-key";
    private static SpeechService service;

    private Context context;
    private String dir;

    @BeforeClass
    public static void startService() throws Exception {
        // Port 0 lets the system choose a free port, and port() reads back which one it chose.
        service = new SpeechService(0, APP_KEY);
        // This is set before any request is built. The URL check in
        // requestCarriesTheSettingsEncrypted expects this host and port.
        System.setProperty("speech.server", "http://127.0.0.1:" + service.port());
    }

    @AfterClass
    public static void stopService() {
        service.stop();
    }

    @Before
    public void setUp() throws Exception {
        // The library's start state lives in statics, which outlive one test in this JVM.
        Field appContext = YouDaoApplication.class.getDeclaredField("sContext");
        appContext.setAccessible(true);
        // A null receiver is allowed for a static field. Clearing both fields makes every test
        // begin with the library not started, which the "not started" case relies on.
        appContext.set(null, null);
        YouDaoApplication.mAppKey = null;
        context = RuntimeEnvironment.getApplication();
        // The trailing slash matters because the library appends the file name directly, giving
        // dir + "hello.wav".
        dir = Files.createTempDirectory("speech").toString() + "/";
    }

    /**
     * A request needs both steps. Without init the call fails with
     * INPUT_PARAM_ILLEGAL_KEY_INVALID, and without the grant it fails with
     * STORAGE_PERMISSION_ERROR.
     */
    private void start(String appKey) {
        YouDaoApplication.init(context, appKey);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Collects the listener's callbacks, which arrive on the download threads. */
    static class Calls implements YoudaoSpeechSynthesizerListener, SpeechDownloader.DownloadListener {
        /**
         * The latch counts down once for every callback of either listener, so expected is the
         * number of callbacks, not the number of texts.
         */
        final CountDownLatch done;
        /**
         * The list is synchronized because callbacks may arrive from several download threads at
         * once.
         */
        final List<String> seen = Collections.synchronizedList(new ArrayList<>());

        Calls(int expected) {
            done = new CountDownLatch(expected);
        }

        @Override
        public void onResult(TTSResult result, String input, int totalNum, String lookupCode) {
            // Each record has the form input|path|totalNum|lookupCode|success, and the tests split
            // it at '|'.
            seen.add(input + "|" + result.getSpeechFilePath() + "|" + totalNum + "|" + lookupCode + "|" + result.success());
            done.countDown();
        }

        @Override
        public void onError(TTSErrorCode error, String input, int completeNum, String lookupCode) {
            seen.add(input + "|" + error + "|" + completeNum + "|" + lookupCode);
            done.countDown();
        }

        @Override
        public void onFileReady(String url, String filePath, String input) {
            seen.add(filePath);
            done.countDown();
        }

        @Override
        public void onFailure(String url, int errorCode, String input) {
            seen.add("failure " + errorCode);
            done.countDown();
        }

        List<String> await() throws InterruptedException {
            // The test fails instead of hanging when fewer callbacks than expected arrive within
            // 30 seconds.
            assertTrue("no callback", done.await(30, TimeUnit.SECONDS));
            return seen;
        }
    }

    private YoudaoSpeechSynthesizerParameters parameters(String fileName) {
        // Passing a null fileName leaves the library to choose the file name; the batch test
        // checks that the two names differ.
        return new YoudaoSpeechSynthesizerParameters.Builder().filePath(dir).fileName(fileName).build();
    }

    private static void assertWav(File file) throws Exception {
        byte[] bytes = Files.readAllBytes(file.toPath());
        // A canonical WAV header is 44 bytes, so real audio must be longer than that.
        assertTrue(bytes.length > 44);
        assertEquals("RIFF", new String(bytes, 0, 4, "US-ASCII"));
    }

    @Test
    public void synthesizeAndCacheWritesTheSpokenText() throws Exception {
        start(APP_KEY);
        Calls calls = new Calls(1);
        YoudaoSpeechSynthesizer.getInstance(parameters("hello")).synthesizeAndCache("Hello world", calls, "look-1");
        // A single text reports totalNum 1, and its file is dir + fileName + ".wav".
        assertEquals(Arrays.asList("Hello world|" + dir + "hello.wav|1|look-1|true"), calls.await());
        assertWav(new File(dir + "hello.wav"));
    }

    @Test
    public void synthesizeAndCacheReportsEachError() throws Exception {
        // All four calls share these parameters, and each one fails, so no x.wav may appear
        // (checked at the end).
        YoudaoSpeechSynthesizerParameters parameters = parameters("x");
        Calls calls = new Calls(4);
        // init has not been called, so there is no app key and the error is
        // INPUT_PARAM_ILLEGAL_KEY_INVALID.
        YoudaoSpeechSynthesizer.getInstance(parameters).synthesizeAndCache("Hello", calls, "not started");
        YouDaoApplication.init(context, APP_KEY);
        // The library is started here, but storage permission has not been granted yet.
        YoudaoSpeechSynthesizer.getInstance(parameters).synthesizeAndCache("Hello", calls, "no permission");
        start(APP_KEY);
        // An empty text gives INPUT_PARAM_ILLEGAL_MUST.
        YoudaoSpeechSynthesizer.getInstance(parameters).synthesizeAndCache("", calls, "empty");
        start("refused-key");
        // The service refuses this key with 108.
        YoudaoSpeechSynthesizer.getInstance(parameters).synthesizeAndCache("Hello", calls, "refused");
        // The expected list assumes the four callbacks arrive in the order the calls were made.
        assertEquals(Arrays.asList(
                "Hello|INPUT_PARAM_ILLEGAL_KEY_INVALID|1|not started",
                "Hello|STORAGE_PERMISSION_ERROR|1|no permission",
                "|INPUT_PARAM_ILLEGAL_MUST|1|empty",
                "Hello|INPUT_PARAM_ILLEGAL_KEY_INVALID|1|refused"), calls.await());
        assertFalse(new File(dir + "x.wav").exists());
    }

    @Test
    public void synthesizeBatchCountsEachFinishedText() throws Exception {
        start(APP_KEY);
        Calls calls = new Calls(2);
        // Two texts share one lookup code, and each finished text produces its own onResult.
        SpeechRequestHelper.synthesizeBatch(Arrays.asList("One", "Two"), calls, parameters(null), context, "batch");
        List<String> seen = calls.await();
        assertEquals(2, seen.size());
        for (int i = 0; i < 2; i++) {
            String[] call = seen.get(i).split("\\|");
            // call[2] is totalNum. The i-th callback to arrive reports i+1, whichever text
            // finishes first.
            assertEquals(String.valueOf(i + 1), call[2]);
            assertWav(new File(call[1]));
        }
        // Without a fileName, each text is written to a file of its own.
        assertFalse(seen.get(0).split("\\|")[1].equals(seen.get(1).split("\\|")[1]));
    }

    @Test
    public void requestCarriesTheSettingsEncrypted() {
        start(APP_KEY);
        YoudaoSpeechSynthesizerParameters defaults = new YoudaoSpeechSynthesizerParameters.Builder().build();
        // paramString joins key=value pairs with '&', and a space is encoded as %20, not '+'.
        List<String> sent = Arrays.asList(defaults.paramString(context, "Hi there").split("&"));
        assertTrue(sent.containsAll(Arrays.asList("appKey=" + APP_KEY, "q=Hi%20there", "langType=en",
                "format=wav", "voice=0", "speed=1.0", "volume=1.0", "signType=v1")));
        // timeout and source are sent only when set, yet the default timeout of 10000 ms still
        // applies.
        assertFalse(sent.toString(), sent.toString().contains("timeout") || sent.toString().contains("source"));
        assertEquals(10000, defaults.getTimeout());
        YoudaoSpeechSynthesizerParameters set = new YoudaoSpeechSynthesizerParameters.Builder().timeout(5000).source("app").build();
        assertTrue(Arrays.asList(set.paramString(context, "Hi").split("&")).containsAll(Arrays.asList("timeout=5000", "source=app")));

        // An empty text yields no URL at all.
        assertNull(SpeechRequestHelper.buildSpeechUrl("", defaults, context));
        String url = SpeechRequestHelper.buildSpeechUrl("Hi there", defaults, context);
        // The whole query travels encrypted as s and et (see EncryptHelper.generateEncryptV1), so
        // none of the settings appear in the URL in plain text.
        assertTrue(url, url.matches("http://127\\.0\\.0\\.1:\\d+/ttsopenapi\\?s=[^&]+&et=[^&]+"));
    }

    @Test
    public void downloaderResumesAPartialFileAndReusesAFinishedOne() throws Exception {
        start(APP_KEY);
        // The text is long enough that its WAV is larger than the 300 KiB partial file used below.
        String text = "The quick brown fox jumps over the lazy dog while the patient listener waits for the whole"
                + " sentence to be spoken clearly, slowly and completely, so that the audio grows well beyond"
                + " the size at which a download resumes.";
        String url = SpeechRequestHelper.buildSpeechUrl(text, parameters(null), context);
        Calls first = new Calls(1);
        new SpeechDownloader(context, url, text, 10000, "wav", dir, "full").startDownload(first);
        // onFileReady gives the final path, dir + name + ".wav".
        assertEquals(Arrays.asList(dir + "full.wav"), first.await());
        byte[] full = Files.readAllBytes(new File(dir + "full.wav").toPath());
        assertTrue(full.length > 300 * 1024);

        // The first bytes of the partial file are marked: a resumed download keeps them.
        byte[] partial = Arrays.copyOf(full, 300 * 1024);
        // These bytes are zeroed as a mark. A full new download would bring back the real bytes,
        // so finding the zeros still in place proves that only the rest was fetched.
        Arrays.fill(partial, 1000, 2000, (byte) 0);
        // The downloader finds a partial download by URL: its temp file in the target directory is
        // named MD5(url) + ".tmp".
        Files.write(new File(dir + EncryptionUtil.MD5(url) + ".tmp").toPath(), partial);
        Calls resumed = new Calls(1);
        new SpeechDownloader(context, url, text, 10000, "wav", dir, "resumed").startDownload(resumed);
        assertEquals(Arrays.asList(dir + "resumed.wav"), resumed.await());
        byte[] expected = full.clone();
        Arrays.fill(expected, 1000, 2000, (byte) 0);
        assertArrayEquals(expected, Files.readAllBytes(new File(dir + "resumed.wav").toPath()));

        // A finished file of the audio's length is not fetched again, nor replaced by the temp
        // file of a later download that broke off.
        Files.write(new File(dir + EncryptionUtil.MD5(url) + ".tmp").toPath(), Arrays.copyOf(full, 1000));
        Calls reused = new Calls(1);
        new SpeechDownloader(context, url, text, 10000, "wav", dir, "resumed").startDownload(reused);
        assertEquals(Arrays.asList(dir + "resumed.wav"), reused.await());
        // The file still holds the zeroed bytes, so it was neither downloaded again nor replaced
        // by the temp file.
        assertArrayEquals(expected, Files.readAllBytes(new File(dir + "resumed.wav").toPath()));
    }

    @Test
    public void downloaderReportsAnAnswerThatIsNotAudioOnce() throws Exception {
        // A server whose answer has the content type asked for in the query, and a body that is
        // neither audio nor JSON.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The handler echoes the query string back as the Content-Type, so one server can answer
        // with either type.
        server.createContext("/", exchange -> {
            byte[] body = "<h1>not audio</h1>".getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", exchange.getRequestURI().getQuery());
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            for (String type : new String[]{"text/html", "application/json"}) {
                Calls calls = new Calls(1);
                String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/?" + type;
                new SpeechDownloader(context, url, "Hi", 10000, "wav", dir, "page").startDownload(calls);
                calls.await();
                // Waiting past the first callback lets any second report reach seen before the
                // check.
                Thread.sleep(500);
                // Exactly one onFailure is expected for each content type.
                assertEquals(type, Arrays.asList("failure 2"), calls.seen);
            }
        } finally {
            server.stop(0);
        }
        // An answer that is not audio leaves no file under the requested name.
        assertFalse(new File(dir + "page.wav").exists());
    }
}
