/*
 * Turns a stream URL into its server's status page on the same host and port, fetches it with
 * timeouts and a browser user agent, and parses the tag-stripped body as seven comma-separated
 * fields. A non-200 reply, any I/O or runtime error, or a malformed body gives empty metadata, and
 * the connection is disconnected on every path.
 */
package com.mivorio.dev476632.app660591;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// Reads a live stream's listener statistics from its SHOUTCAST server's status page (/7.html:
// current listeners, stream status, peak, max, unique listeners, bitrate, song title)
class TrackInfoRemoteTask extends TrackInfoTask<String> {
    private static final int TIMEOUT_MILLIS = 10000;

    TrackInfoRemoteTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(String... streamUrls) {
        HttpURLConnection connection = null;
        try {
            Uri stream = Uri.parse(streamUrls[0]);
            URL url = new URL(stream.buildUpon().encodedPath("/7.html").query(null).fragment(null).build().toString());
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // SHOUTCAST servers only give the status page to browsers
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return TrackMetadata.empty();
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Stops at the end of the stream or once the task is cancelled; a partial body is
            // still parsed, but onPostExecute drops the result of a cancelled task.
            for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                out.write(buffer, 0, n);
            }
            in.close();
            return parse(out.toString("UTF-8"));
        } catch (IOException | RuntimeException e) {
            return TrackMetadata.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static TrackMetadata parse(String html) {
        // The limit of 7 keeps commas inside the song title: "12,1,30,100,25,128,Band, Live" gives
        // the title "Band, Live".
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return TrackMetadata.empty();
        }
        TrackMetadata metadata = new TrackMetadata();
        // One unparsable number discards the whole result rather than leaving a partly filled
        // record.
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.streamStatus = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return TrackMetadata.empty();
        }
        metadata.songTitle = fields[6].trim();
        return metadata;
    }
}
