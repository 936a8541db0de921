package com.mivorio.dev476632.app660591;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/** Opens HTTP connections and streams their content into files. */
public final class HttpDownloader {

    /** Told the size of a download and how far it got; {@link #onProgress} answers whether to stop. */
    public interface DownloadCallback {
        void setTotalBytes(long totalBytes);

        /** @return true when the download is cancelled */
        boolean onProgress(long bytesRead);

        /** How many bytes to read between two progress reports. */
        int getBufferSize();
    }

    private HttpDownloader() {
    }

    /**
     * Connects to {@code url} and checks the response code; a response other than 2xx throws.
     */
    public static HttpURLConnection openConnection(String url, String accept,
                                                   int connectTimeoutMs, int readTimeoutMs) throws IOException {
        HttpURLConnection connection;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(connectTimeoutMs);
            connection.setReadTimeout(readTimeoutMs);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                connection.disconnect();
                throw new FileNotFoundException("HTTP " + code + " for " + url);
            }
        } catch (RuntimeException e) { // e.g. ftp: or a port out of range
            throw new IOException("Can't download " + url, e);
        }
        return connection;
    }

    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
        String type = connection.getContentType();
        if (type == null) {
            return false;
        }
        int semicolon = type.indexOf(';');
        if (semicolon >= 0) {
            type = type.substring(0, semicolon);
        }
        type = type.trim().toLowerCase(Locale.US);
        for (String mimeType : mimeTypes) {
            if (type.equals(mimeType.toLowerCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Streams the response into {@code dest}. A cancelled or failed download leaves no file behind.
     */
    public static void downloadToFile(HttpURLConnection connection, File dest, DownloadCallback callback) throws IOException {
        boolean complete = false;
        try {
            long total = connection.getContentLengthLong();
            callback.setTotalBytes(total);
            InputStream in = connection.getInputStream();
            try (OutputStream out = new FileOutputStream(dest)) {
                byte[] buffer = new byte[64 * 1024];
                long bytesRead = 0;
                long nextReport = callback.getBufferSize();
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    bytesRead += n;
                    if (bytesRead >= nextReport) {
                        if (callback.onProgress(bytesRead)) {
                            return;
                        }
                        nextReport = bytesRead + callback.getBufferSize();
                    }
                }
                complete = !callback.onProgress(bytesRead);
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
            if (!complete) {
                dest.delete();
            }
        }
    }
}
