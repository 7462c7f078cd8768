package com.mivorio.dev886230.app1021315;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the SHOUTCAST status page (/7.html) of a live stream's server: seven comma-separated
 * fields, current listeners, stream status, peak listeners, max listeners, unique listeners,
 * bitrate and song title, usually wrapped in &lt;html&gt;&lt;body&gt;.
 */
public class CrawlerTask extends MetadataTask<String> {

    private final CrawlerCallbacks callbacks;
    private String url;

    public CrawlerTask(CrawlerCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    protected TrackInfo2 doInBackground(String... urls) {
        url = urls[0];
        try {
            URL stream = new URL(url);
            // The page sits at the server root, whatever path the stream itself has
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            try {
                // SHOUTCAST sends the audio stream instead of the page to clients that are not browsers
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                StringBuilder body = new StringBuilder();
                try (Reader in = new InputStreamReader(connection.getInputStream(), "UTF-8")) {
                    char[] buffer = new char[1024];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        body.append(buffer, 0, n);
                    }
                }
                return parse(body.toString());
            }
            finally {
                connection.disconnect();
            }
        }
        catch (IOException | RuntimeException e) {
            // Unreachable, bad URL, or not a page of that shape (a bad number)
            return null;
        }
    }

    private static TrackInfo2 parse(String page) {
        // The song title may itself hold commas, so it takes the rest of the line
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        TrackInfo2 info = new TrackInfo2();
        info.currentListeners = Integer.parseInt(fields[0].trim());
        info.status = Integer.parseInt(fields[1].trim());
        info.peakListeners = Integer.parseInt(fields[2].trim());
        info.maxListeners = Integer.parseInt(fields[3].trim());
        info.uniqueListeners = Integer.parseInt(fields[4].trim());
        info.bitrate = Integer.parseInt(fields[5].trim());
        info.songTitle = fields[6].trim();
        return info;
    }

    @Override
    protected void onPostExecute(TrackInfo2 info) {
        if (info != null) {
            callbacks.onInfoReceived(info);
        }
        else {
            callbacks.onInfoFailed(url);
        }
    }
}
