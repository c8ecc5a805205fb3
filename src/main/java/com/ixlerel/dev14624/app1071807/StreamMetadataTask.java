/*
 * doInBackground builds the page address from the link, fetches the page and parses it into a
 * StationInfo. On every way out it writes an error code to a field. onPostExecute then calls
 * onResult for a non-null info, and otherwise calls onError with the stored link and code. The
 * error field has meaning only when the result is null.
 */
package com.ixlerel.dev14624.app1071807;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Asks the Shoutcast server of a live stream for its station info (its /7.html page). The listener gets the
 * info, or the stream's link with the reason it got none: ERROR_NO_STATION (the server answered, but not as a
 * station does) or ERROR_BAD_LINK (not a link to a server), which asking again would not change, or
 * ERROR_NETWORK (the server could not be reached).
 */
public class StreamMetadataTask extends MetadataTask<String, StationInfo> {

    public interface Listener {
        void onResult(StationInfo info);

        void onError(String link, int code);
    }

    public static final int ERROR_NO_STATION = -1;
    public static final int ERROR_NETWORK = -2;
    public static final int ERROR_BAD_LINK = -3;

    private static final int TIMEOUT_MILLIS = 10_000;
    private static final int MAX_PAGE_BYTES = 16 * 1024;

    private final Listener listener;
    /**
     * doInBackground writes these and onPostExecute reads them, so each task carries the state of
     * one request.
     */
    private String link;
    private int error;

    public StreamMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StationInfo doInBackground(String... links) {
        link = links[0];
        HttpURLConnection connection;
        try {
            connection = (HttpURLConnection) new URL(new URL(link), "/7.html").openConnection();
        } catch (MalformedURLException | ClassCastException e) {
            error = ERROR_BAD_LINK;
            return null;
        } catch (IOException e) {
            error = ERROR_NETWORK;
            return null;
        }
        try {
            // Shoutcast servers give this page to browsers; to other clients they send the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            StationInfo info = null;
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                info = StationInfo.parse(read(connection.getInputStream()));
            }
            // This is set whether or not parsing found a station. onPostExecute reads it only when
            // info is null, which here means a non-200 answer or a page for which
            // StationInfo.parse gave null.
            error = ERROR_NO_STATION;
            return info;
        } catch (IOException e) {
            error = ERROR_NETWORK;
            return null;
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        try (InputStream from = in) {
            byte[] buffer = new byte[1024];
            int read;
            // Reading stops once the buffer holds MAX_PAGE_BYTES or more, so a long answer is cut.
            // The last read can add up to 1023 bytes past the limit.
            while (page.size() < MAX_PAGE_BYTES && (read = from.read(buffer)) != -1) {
                page.write(buffer, 0, read);
            }
        }
        return page.toString("UTF-8");
    }

    @Override
    protected void onPostExecute(StationInfo info) {
        if (info != null) {
            listener.onResult(info);
        } else {
            listener.onError(link, error);
        }
    }
}
