package com.LanmeRo.Best;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status page (the server's /7.html, next to the stream's URL) and reads it into a
 * StationInfo. On a failure the listener hears onError(stream URL, code) and then onStationInfo(StationInfo.empty()).
 */
final class StreamInfoTask extends TrackInfoTask<String, StationInfo> {
    /** The page holds no status line. */
    static final int ERROR_UNPARSABLE = -1;
    /** The server could not be reached or the page not read. */
    static final int ERROR_CONNECTION = -2;
    /** The server answered the status page with an error (not 200). */
    static final int ERROR_HTTP = -3;

    interface DownloadListener {
        void onStationInfo(StationInfo info);

        /** Codes -1 and -3 mean this stream has no usable status page. */
        void onError(String url, int code);
    }

    private final DownloadListener listener;
    private String url;
    private int error;

    StreamInfoTask(DownloadListener listener) {
        this.listener = listener;
    }

    /** The status page of the server that sends the stream. */
    static String statusPageUrl(String streamUrl) throws IOException {
        return new URL(new URL(streamUrl), "/7.html").toString();
    }

    @Override
    protected StationInfo doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(statusPageUrl(url)).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // A status server sends the page only to a browser; to other clients it sends the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = ERROR_HTTP;
                return null;
            }
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    page.write(buffer, 0, n);
                }
            }
            StationInfo info = StationInfo.parse(page.toString("UTF-8"));
            if (info == null) {
                error = ERROR_UNPARSABLE;
            }
            return info;
        } catch (IOException e) {
            error = ERROR_CONNECTION;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(StationInfo info) {
        if (info == null) {
            listener.onError(url, error);
            info = StationInfo.empty();
        }
        listener.onStationInfo(info);
    }
}
