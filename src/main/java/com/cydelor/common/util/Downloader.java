/*
 * Streams a URL's response body into a file on a new thread. Each change in percent and the final
 * result go to the listener through a main-looper Handler.
 */
package com.cydelor.common.util;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a URL to a file on a worker thread; progress (in percent) and the result reach the
 * listener on the main thread.
 */
public class Downloader {
    public interface DownloadListener {
        void onSuccess();

        void onFailure(String errorMsg);

        void onProgress(int progress);
    }

    public static void download(final String url, final File file, final DownloadListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                // Any status other than 200 fails, with a message such as "HTTP 404".
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode());
                }
                // This is -1 when the server sends no length, and progress then stays at 0 until
                // success.
                long total = connection.getContentLengthLong();
                file.getParentFile().mkdirs();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    long done = 0;
                    int reported = -1;
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                        done += n;
                        // E.g. 8192 of 200000 bytes gives 4. A percent is posted only when it
                        // changes, so at most 101 progress posts reach the main thread.
                        final int percent = total > 0 ? (int) (done * 100 / total) : 0;
                        if (percent != reported) {
                            reported = percent;
                            main.post(() -> listener.onProgress(percent));
                        }
                    }
                }
                main.post(listener::onSuccess);
            } catch (IOException e) {
                // A failed download removes the partial file, so none stays behind; a null
                // exception message is sent as the text "null".
                file.delete();
                main.post(() -> listener.onFailure(String.valueOf(e.getMessage())));
            }
        }).start();
    }
}
