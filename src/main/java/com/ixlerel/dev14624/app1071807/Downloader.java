/*
 * download() opens the connection, rejects a bad status or content type, reports the length, then
 * hands the stream to copy(), which fills whole buffers before each write and progress call. Once
 * the connection is opened, it is disconnected in every case, and the file is kept only when
 * copying reached the end of the stream without a cancel.
 */
package com.ixlerel.dev14624.app1071807;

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
 * Downloads one URL to a file by HTTP GET. It refuses an HTTP error and a content type of the unacceptable list
 * with an IOException that says why, reports the length (0 when unknown) and, after each buffer it writes, the bytes
 * so far to its callback, and stops, removing the partial file, when the callback says it is cancelled.
 */
public final class Downloader {

    public interface Callback {
        void setTotalBytes(long totalBytes);

        int getBufferSize();

        /** Returns true when the download is cancelled. */
        boolean onProgress(long progressBytes);
    }

    private Downloader() {
    }

    public static void download(String fromUri, File path, String acceptContentType,
            Collection<String> unacceptableMimeTypes, Callback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptContentType != null) {
                connection.setRequestProperty("Accept", acceptContentType);
            }
            int code = connection.getResponseCode();
            // Any status outside 200 to 299 fails: 304 / 100 gives 3 and 404 / 100 gives 4, and
            // each is thrown with the status line and the URL.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String contentType = connection.getContentType();
            // Keeps only the media type, lower-cased, so "Audio/MPEG; charset=x" is compared as
            // "audio/mpeg".
            String mimeType = contentType == null ? "" : contentType.split(";")[0].trim().toLowerCase(Locale.US);
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
            }
            // getContentLength returns -1 when the length is not known; the clamp turns that into
            // 0.
            callback.setTotalBytes(Math.max(0, connection.getContentLength()));
            copy(connection.getInputStream(), path, callback);
        } finally {
            connection.disconnect();
        }
    }

    private static void copy(InputStream in, File path, Callback callback) throws IOException {
        byte[] buffer = new byte[callback.getBufferSize()];
        long done = 0;
        boolean complete = false;
        try (InputStream from = in; OutputStream to = new FileOutputStream(path)) {
            boolean cancelled = false;
            int read = 0;
            while (read != -1 && !cancelled) {
                int filled = 0;
                // Reads until the buffer is full or the stream ends, so each write and progress
                // call covers a full buffer except the last; read stays -1 at the end, which ends
                // the outer loop.
                while (filled < buffer.length && (read = from.read(buffer, filled, buffer.length - filled)) != -1) {
                    filled += read;
                }
                if (filled > 0) {
                    to.write(buffer, 0, filled);
                    done += filled;
                    cancelled = callback.onProgress(done);
                }
            }
            // Set inside the try, so an IOException from read or write, or a cancel, leaves it
            // false, and the finally deletes the partial file before the exception goes on.
            complete = !cancelled;
        } finally {
            if (!complete) {
                path.delete();
            }
        }
    }
}
