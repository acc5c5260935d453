/*
 * Fetches a video over HTTP into a local file. Answers fail when they are not 2xx, declare or
 * stream more than 100 MiB, or carry a content type that is neither video nor octet-stream.
 * download opens the connection and checks the headers, then hands the body to copyToFile.
 * copyToFile writes the body in 16 KiB chunks while counting bytes. Every failure, including
 * thrown exceptions, ends as false, and an opened connection is disconnected in finally.
 */
package app.ui;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class FileDownloader {
    private static final int CONNECT_TIMEOUT_MS = 8000;
    private static final int READ_TIMEOUT_MS = 60000;
    private static final int BUFFER_SIZE = 16384;
    private static final long MIN_VIDEO_SIZE = 1L;
    private static final long MAX_VIDEO_SIZE = 100L * 1024L * 1024L;

    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    // Copies the stream into the file; fails when it is empty or larger than the size limit.
    public static boolean copyToFile(File file, InputStream inputStream) throws IOException {
        boolean copied = false;
        try (FileOutputStream outputStream = new FileOutputStream(file, false)) {
            byte[] buffer = new byte[BUFFER_SIZE];
            long total = 0L;
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                total += read;
                // The total is checked before the write, so the chunk that would pass 104857600
                // bytes is never written.
                if (total > MAX_VIDEO_SIZE) {
                    return false;
                }
                outputStream.write(buffer, 0, read);
            }
            outputStream.flush();
            // An empty body leaves total at 0, below the 1-byte minimum, so the result is false
            // even though the file was created.
            copied = total >= MIN_VIDEO_SIZE;
        }
        return copied;
    }

    // Downloads a video; only 2xx answers with a video or octet-stream type are accepted.
    public static boolean download(File file, String urlString) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            // Redirects are not followed, so a 3xx answer fails the 2xx check below.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(true);
            connection.setRequestProperty("Accept", "video/mp4,video/*,*/*");

            int status = connection.getResponseCode();
            int contentLength = connection.getContentLength();
            String contentType = connection.getContentType();
            // getContentLength is -1 when the length is unknown, which passes this check; the byte
            // count in copyToFile still enforces the limit.
            if (status < 200 || status >= 300 || contentLength > MAX_VIDEO_SIZE) {
                return false;
            }
            if (contentType != null) {
                // Parameters after ';' are dropped, so "Video/MP4; codecs=avc1" becomes
                // "video/mp4" and passes, while "text/html" fails; a missing type is accepted.
                String mime = contentType.toLowerCase(Locale.US);
                int separator = mime.indexOf(';');
                if (separator >= 0) {
                    mime = mime.substring(0, separator).trim();
                }
                if (!mime.startsWith("video/") && !"application/octet-stream".equals(mime)) {
                    return false;
                }
            }

            try (InputStream inputStream = connection.getInputStream()) {
                return copyToFile(file, inputStream);
            }
        } catch (Exception ignored) {
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
