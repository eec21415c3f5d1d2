/*
 * Downloads one synthesized-audio URL to a file on its own thread and reports the outcome through
 * DownloadListener. startDownload stores the listener and starts a DownloadThread. The thread
 * works out the target directory and name, writes into a .tmp file named from the URL's MD5, and
 * renames that file to name.format once the stream ends. The response Content-Type decides the
 * path taken: a JSON body is read for its error code, an audio body is streamed, and anything else
 * fails. An existing .tmp file lets the request resume with a Range header. An existing
 * destination file of the expected size is reused without a new download. All callbacks run on the
 * download thread.
 */
package com.youdao.speechsynthesizer.online.other;

import android.content.Context;
import android.text.TextUtils;

import com.youdao.sdk.common.YouDaoLog;
import com.youdao.sdk.common.util.Streams;
import com.youdao.sdk.ydtranslate.EncryptionUtil;
import com.youdao.speechsynthesizer.online.TTSErrorCode;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class SpeechDownloader {

    /**
     * The thread may replace these with defaults when they are empty.
     */
    String saveDir;
    String fileName;

    public DownloadListener listener;
    private DownloadThread downloadThread = null;

    public interface DownloadListener {

        /**
         * errorCode is either the server's JSON errorCode or a TTSErrorCode code.
         */
        void onFileReady(String url, String filePath, String input);

        void onFailure(String url, int errorCode, String input);
    }

    Context context;
    private String url;
    private String input;
    private int timeout;
    private String format;
    /**
     * The expected full file size: the response length, plus the resume offset when ranges are
     * supported.
     */
    private long contentLength;

    public SpeechDownloader(Context context, String url, String input, int timeout, String format, String saveDir, String fileName) {
        this.context = context;
        this.url = url;
        this.input = input;
        this.timeout = timeout;
        this.format = format;
        this.saveDir = saveDir;
        this.fileName = fileName;
    }

    /**
     * Returns at once. Each call starts a new thread and replaces the stored listener.
     */
    public void startDownload(DownloadListener listener) {
        this.listener = listener;
        downloadThread = new DownloadThread(context, timeout);
        downloadThread.start();
    }

    class DownloadThread extends Thread {
        private String tempPath = null;
        private String filePath = null;
        public final int timeout;
        private InputStream inputStream = null;
        private HttpURLConnection connection = null;
        private Context context;

        public DownloadThread(Context context, int timeout) {
            super();
            this.context = context;
            this.timeout = timeout;
        }

        @Override
        public void run() {
            try {

                // A missing directory falls back to a fixed path, and a missing name falls back to
                // the MD5 of the URL. Names are appended to saveDir directly, so saveDir must end
                // with a separator. For example, "/a/b/" with name "x" and format "wav" gives
                // "/a/b/x.wav".
                if (TextUtils.isEmpty(saveDir)) {
                    saveDir = "/sdcard/update/";
                }
                if (TextUtils.isEmpty(fileName)) {
                    fileName = EncryptionUtil.MD5(url);
                }

                File file = new File(saveDir);
                if (!file.exists()) file.mkdirs();
                filePath = saveDir + fileName + "." + format;
                // The temp name is always the MD5 of the URL and ignores fileName. A later
                // download of the identical URL string therefore finds its earlier partial data.
                tempPath = saveDir + EncryptionUtil.MD5(url) + ".tmp";

                download(listener);
            } catch (TimeoutException | SocketTimeoutException e) {
                YouDaoLog.e("TimeoutException occured", e);
                if (listener != null)
                    listener.onFailure(url, TTSErrorCode.HTTP_REQUEST_ERROR.getCode(), input);
            } catch (Exception e) {
                YouDaoLog.e("error occured", e);
                if (listener != null)
                    listener.onFailure(url, TTSErrorCode.UN_SPECIFIC_ERROR.getCode(), input);
            } finally {
                if (connection != null) connection.disconnect();
            }
        }

        private void renameTempFile() {
            File file = new File(tempPath);
            if (file.exists()) file.renameTo(new File(filePath));
        }

        private void download(DownloadListener listener) throws TimeoutException, IOException, InterruptedException {

            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);

            // Resumes 256 KiB before the end of an existing temp file, so that tail is written
            // again. For example, a 300 KiB temp file gives an offset of 45056 bytes, and anything
            // smaller than 256 KiB restarts at 0.
            int downLoadIndex = 0;
            File tmpFile = new File(tempPath);
            if (tmpFile.exists()) {
                downLoadIndex = tmpFile.length() >= 256 * 1024 ? (int) tmpFile.length() - 256 * 1024 : 0;
            }

            connection.setRequestProperty("RANGE", "bytes=" + downLoadIndex + "-");

            // Reading a header sends the request, so any request property has to be set before
            // this line.
            String contentType = connection.getHeaderField("Content-Type");


            // Only the exact value application/json is read as an error body. A content type with
            // parameters goes to the else branch.
            if ("application/json".equals(contentType)) {
                BufferedInputStream bis = null;
                ByteArrayOutputStream byteOutputStream = null;
                try {
                    bis = new BufferedInputStream(connection.getInputStream());
                    byteOutputStream = new ByteArrayOutputStream();
                    Streams.copyContent(bis, byteOutputStream);
                    byte[] bytes = byteOutputStream.toByteArray();
                    String body = new String(bytes, "UTF-8");
                    JSONObject jsonobject = new JSONObject(body);
                    // A missing errorCode key throws JSONException, which is reported as
                    // JSON_PARSE_ERROR below.
                    int errorCode = jsonobject.getInt("errorCode");
                    if (listener != null) listener.onFailure(url, errorCode, input);
                    return;
                } catch (JSONException e) {
                    // 解析失败即报错返回：响应体已读完，不能再按音频流处理
                    if (listener != null)
                        listener.onFailure(url, TTSErrorCode.JSON_PARSE_ERROR.getCode(), input);
                    return;
                } finally {
                    Streams.closeStream(bis);
                    Streams.closeStream(byteOutputStream);
                }

            } else {

                if (contentType == null) {
                    listener.onFailure(url, TTSErrorCode.HTTP_REQUEST_ERROR.getCode(), input);
                    return;
                }

                if (!contentType.contains("audio")) {
                    listener.onFailure(url, TTSErrorCode.JSON_PARSE_ERROR.getCode(), input);
                    return;
                }
            }


            // A resumed 206 response reports only the remaining bytes, so the offset is added back
            // to get the full size. For example, an offset of 45056 plus 100000 remaining bytes
            // gives 145056. Without range support, writing restarts at offset 0.
            contentLength = connection.getContentLength();
            if (!supportsRange(connection)) {
                downLoadIndex = 0;
            } else {
                contentLength += downLoadIndex;
            }
            int code = connection.getResponseCode();
            // Both 200 and 206 are accepted. A 200 from a server without range support is written
            // from offset 0.
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                listener.onFailure(url, TTSErrorCode.HTTP_REQUEST_ERROR.getCode(), input);
                return;
            }

            File destFile = new File(filePath);

            //在目标路径下，存在文件且根据，服务器返回的大小一致，直接返回，不再重新下载
            if ((destFile.exists()) && destFile.length() == contentLength) {
                // The partial download is discarded because the finished file already matches.
                tmpFile.delete();
                if (listener != null) listener.onFileReady(url, filePath, input);
                return;
            }

            RandomAccessFile rf = null;
            int downloadedLen = 0;
            try {
                rf = new RandomAccessFile(tempPath, "rw");
                // Writing starts at the resume offset, overwriting the old tail kept in the temp
                // file.
                rf.seek(downLoadIndex);
                downloadedLen = downLoadIndex;
                inputStream = new BufferedInputStream(connection.getInputStream());
                byte[] buff = new byte[1024 * 4];

                int count = inputStream.read(buff);

                // The loop stops at end of stream, when read returns -1, or on an interrupt. An
                // interrupt throws here and run reports it as UN_SPECIFIC_ERROR.
                while ((count > 0) && isAlive()) {

                    if (interrupted()) {
                        throw new InterruptedException();
                    }

                    downloadedLen += count;
                    rf.write(buff, 0, count);

                    count = inputStream.read(buff);
                }
                // The rename runs only after the stream has been fully read, so the final name
                // appears only then.
                renameTempFile();

                if (listener != null) listener.onFileReady(url, filePath, input);
            } finally {

                if (rf != null) rf.close();
            }
        }

        /**
         * Ranges count as supported when Accept-Ranges is "bytes", when Content-Range equals
         * "bytes" ignoring case, or when the status is 206. getResponseCode completes the request
         * if it has not been sent yet.
         */
        public boolean supportsRange(HttpURLConnection urlConnection) throws IOException {
            String acceptRanges = urlConnection.getHeaderField("Accept-Ranges");
            String contentRange = urlConnection.getHeaderField("Content-Range");

            if (!TextUtils.isEmpty(acceptRanges) && acceptRanges.equalsIgnoreCase("bytes")) {
                return true;
            }
            if (!TextUtils.isEmpty(contentRange) && contentRange.equalsIgnoreCase("bytes")) {
                return true;
            }
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {
                return true;
            }

            return false;
        }

    }

}
