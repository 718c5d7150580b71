/*
 * Opens HTTP connections for the downloads, rejects a response whose content type is in a given
 * set, and copies a response body to a file while a listener tracks progress and can stop it. The
 * caller opens a connection with openConnection, may check its type, then passes the same
 * connection to downloadToFile, which disconnects it even when reading fails.
 */
package com.mivorio.dev661033.app662325;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * HTTP helpers for the downloads: opening a connection, checking its content type and copying its
 * body to a file while reporting progress.
 */
final class HttpUtils {

    interface DownloadListener {
        int getBufferSize();

        /** Returns true to stop the download. */
        boolean onProgress(long currentBytes);

        void setTotalBytes(long totalBytes);
    }

    static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent,
            int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        return connection;
    }

    /**
     * Returns true when the media type, with its parameters dropped and in lower case, is in
     * mimeTypes; for example "Text/HTML; charset=UTF-8" becomes "text/html". A response with no
     * content type passes, and the entries in mimeTypes must be lower case to match.
     */
    static boolean isContentTypeUnacceptable(HttpURLConnection connection, Collection<String> mimeTypes) {
        String type = connection.getContentType();
        if (type == null) {
            return false;
        }
        return mimeTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.US));
    }

    static void downloadToFile(HttpURLConnection connection, File file, DownloadListener listener) throws IOException {
        try {
            InputStream in = connection.getInputStream();
            // The content length is -1 when the server sends none, so the listener must allow an
            // unknown total.
            listener.setTotalBytes(connection.getContentLength());
            try (OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[listener.getBufferSize()];
                long total = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    total += count;
                    // Stopping early leaves the bytes written so far in the file.
                    if (listener.onProgress(total)) {
                        break;
                    }
                }
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
