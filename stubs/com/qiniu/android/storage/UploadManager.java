/*
 * Stands in for the qiniu Android SDK's UploadManager (com.qiniu.android.storage): put() sends the file's
 * bytes on a background thread to the server replacement (system property chinadriving.server, path
 * /qiniu/upload) under the key with the token, reports progress through the options' handler, and calls
 * back on the main looper; the server stores the bytes only with a token it issued.
 */
package com.qiniu.android.storage;

import android.os.Handler;
import android.os.Looper;

import com.qiniu.android.http.ResponseInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public final class UploadManager {
    /**
     * The configuration is stored but never read, so its zone does not choose where an upload
     * goes. In the SDK, the configuration's zone decides the upload hosts.
     */
    private final Configuration configuration;

    public UploadManager(Configuration configuration) {
        this.configuration = configuration;
    }

    public void put(final File file, final String key, final String token, final UpCompletionHandler handler,
                    final UploadOptions options) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            ResponseInfo info;
            JSONObject response = null;
            try {
                String server = System.getProperty("chinadriving.server");
                if (server == null) throw new IOException("no upload server (chinadriving.server is not set)");
                HttpURLConnection connection = (HttpURLConnection) new URL(server + "/qiniu/upload?key="
                        + URLEncoder.encode(key, "UTF-8")).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Authorization", "UpToken " + token);
                // options.params and options.checkCrc are never read here. The SDK sends the
                // params along with the upload, and with checkCrc it also sends a CRC32 of the
                // file.
                connection.setRequestProperty("Content-Type", options != null && options.mimeType != null
                        ? options.mimeType : "application/octet-stream");
                connection.setFixedLengthStreamingMode(file.length());
                byte[] buffer = new byte[8192];
                long sent = 0;
                try (InputStream in = new FileInputStream(file); OutputStream out = connection.getOutputStream()) {
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        if (options != null && options.cancellationSignal != null
                                && options.cancellationSignal.isCancelled()) throw new IOException("cancelled");
                        out.write(buffer, 0, n);
                        sent += n;
                        if (options != null && options.progressHandler != null) {
                            final double percent = (double) sent / file.length();
                            main.post(() -> options.progressHandler.progress(key, percent));
                        }
                    }
                }
                int status = connection.getResponseCode();
                InputStream reply = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                response = new JSONObject(new String(reply.readAllBytes(), StandardCharsets.UTF_8));
                info = new ResponseInfo(status, status == 200 ? null : response.optString("error"));
            } catch (IOException | JSONException e) {
                // A cancelled upload ends here like any other I/O failure, with status -1. The SDK
                // reports a cancellation with its own status, -2.
                info = new ResponseInfo(-1, e.toString());
            }
            final ResponseInfo result = info;
            final JSONObject body = response;
            main.post(() -> handler.complete(key, result, body));
        }, "qiniu-upload").start();
    }
}
