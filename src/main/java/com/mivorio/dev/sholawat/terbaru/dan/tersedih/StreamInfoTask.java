/*
 * Looks up a stream server's status off the main thread. doInBackground turns the stream URI into
 * the server's /7.html URL, reads and parses the body, and records a negative error code whenever
 * it returns null. onPostExecute then gives the listener either the parsed figures or the URI and
 * that code, once per finished task.
 */
package com.mivorio.dev.sholawat.terbaru.dan.tersedih;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Asks a stream's server for its status: the Shoutcast v1 status page /7.html on the stream's host
 * and port, whose body is "currentlisteners,streamstatus,peaklisteners,maxlisteners,
 * uniquelisteners,bitrate,songtitle". Reports the figures, or the stream with an error code.
 */
public class StreamInfoTask extends TrackInfoTask<String, AudioItemResult> {
    private static final int BAD_REPLY = -1;
    private static final int NO_ANSWER = -2;
    private static final int REFUSED = -3;
    /**
     * Connecting and reading each get their own 15 s limit.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    private final Listener listener;
    private String streamUri;
    private int errorCode;

    public StreamInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected AudioItemResult doInBackground(String... streamUris) {
        // Only the first URI is used, so execute needs at least one.
        this.streamUri = streamUris[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(this.streamUri);
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(),
                    "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // A Shoutcast v1 server sends its pages to browsers only; anyone else gets the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any status other than 200, such as 404, counts as a refusal.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                this.errorCode = REFUSED;
                return null;
            }
            AudioItemResult result;
            try (InputStream in = connection.getInputStream()) {
                result = parse(new String(Playlist.PlaylistLoader.readAll(in), StandardCharsets.UTF_8));
            }
            // A 200 page that parse cannot read is a bad reply, not a refusal.
            if (result == null) {
                this.errorCode = BAD_REPLY;
            }
            return result;
        } catch (IOException e) {
            this.errorCode = NO_ANSWER;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(AudioItemResult result) {
        if (result != null) {
            this.listener.onResult(result);
        } else {
            this.listener.onError(this.streamUri, this.errorCode);
        }
    }

    /**
     * The figures between the page's body tags, or null when the page has not all of them. The
     * song title is the rest of the body, commas included.
     */
    private static AudioItemResult parse(String page) {
        String lowerCase = page.toLowerCase(Locale.ROOT);
        int start = lowerCase.indexOf("<body>");
        int end = lowerCase.indexOf("</body>");
        // Also rejects a closing tag that comes before the opening one.
        if (start < 0 || end < start) {
            return null;
        }
        // The limit of 7 keeps any further commas in the title: "3,1,10,100,2,128,Artist, Song"
        // gives fields[6] = "Artist, Song", while "3,1,10" gives three fields and so null.
        String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            // The six numbers are trimmed before parsing and the title is not; any field that is
            // not a number makes the whole reply unreadable.
            return new AudioItemResult(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
