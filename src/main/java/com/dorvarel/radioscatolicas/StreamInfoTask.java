package com.dorvarel.radioscatolicas;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a SHOUTCAST-style stream server's status page, 7.html, found at the same scheme, host and
 * port as the stream. Its body holds seven comma-separated values: current listeners, stream
 * status, peak listeners, max listeners, unique listeners, bitrate and the song title, which may
 * itself hold commas.
 */
public class StreamInfoTask extends TrackInfoTask<String> {

    /**
     * Short, so a server that doesn't answer ends the lookup before the user gives up on it.
     */
    private static final int TIMEOUT_MILLIS = 5000;

    public StreamInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected StreamInfo doInBackground(String... uris) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(uris[0]);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // SHOUTCAST servers answer the status page only to browsers; other clients get the
            // stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return StreamInfo.empty();
            }
            return parse(readText(connection.getInputStream()));
        } catch (IOException | RuntimeException e) {
            // No server, a bad uri or a page that isn't a status line all mean no info.
            return StreamInfo.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String readText(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * Example: "<html><body>1,1,5,100,3,128,Song, with comma</body></html>". A malformed number
     * throws NumberFormatException, which the caller turns into empty().
     */
    private static StreamInfo parse(String html) {
        String body = html.replaceAll("<[^>]*>", "").trim();
        String[] values = body.split(",", 7);
        if (values.length < 7) {
            return StreamInfo.empty();
        }
        int currentListeners = Integer.parseInt(values[0].trim());
        int status = Integer.parseInt(values[1].trim());
        int peakListeners = Integer.parseInt(values[2].trim());
        int maxListeners = Integer.parseInt(values[3].trim());
        int uniqueListeners = Integer.parseInt(values[4].trim());
        int bitrate = Integer.parseInt(values[5].trim());
        return new StreamInfo(status, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate,
                values[6].trim());
    }
}
