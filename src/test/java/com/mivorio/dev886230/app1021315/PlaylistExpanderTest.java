/*
 * Tests Playlist.PlaylistExpander, which turns parallel arrays of sources, titles, descriptions
 * and types into a playlist. It fetches each feed entry over HTTP and puts one file track in its
 * place for every feed item that has an enclosure. A local HttpServer from TestSupport serves a
 * good feed, a 404 and a malformed document, so the first test checks which entries survive and
 * which channel fields reach the playlist. The second test runs expand on a worker thread against
 * a handler that holds the request open, and shows that cancel from the test thread ends the
 * worker and makes build return null.
 */
package com.mivorio.dev886230.app1021315;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistExpanderTest {
    /**
     * Two items carry enclosures and one does not. Only those two should become tracks, in feed
     * order, with the CDATA description kept as raw markup.
     */
    private static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\""
            + " xmlns:atom=\"http://www.w3.org/2005/Atom\"><channel>"
            + "<title>Show</title><link>https://example.com/show</link>"
            + "<atom:link href=\"https://example.com/self\" rel=\"self\"/><description>About the show</description>"
            + "<category>Talk</category><itunes:author>Host</itunes:author>"
            + "<image><url>https://example.com/cover.png</url><title>Show</title></image>"
            + "<item><title>Episode 2</title><description><![CDATA[<b>Second</b>]]></description>"
            + "<enclosure url=\"https://example.com/ep2.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>"
            + "<item><title>Notes only</title></item>"
            + "<item><title>Episode 1</title><description>First</description>"
            + "<enclosure url=\"https://example.com/ep1.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>"
            + "</channel></rss>";

    private HttpServer server;
    /**
     * Keeps the slow handler blocked; tearDown counts it down so the server thread can close the
     * exchange.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    @After
    public void tearDown() {
        // Released before the server stops, so a handler still waiting on the latch finishes
        // instead of staying blocked after the test.
        release.countDown();
        if (server != null) server.stop(0);
    }

    @Test
    public void feedsBecomeFileTracksAndFailingFeedsAreLeftOut() throws Exception {
        server = TestSupport.serve("/feed.xml", TestSupport.respond(200, "application/rss+xml",
                FEED.getBytes(StandardCharsets.UTF_8)));
        server.createContext("/missing.xml", TestSupport.respond(404, "text/html", new byte[0]));
        // The unclosed item makes this document unparseable, so the whole feed is left out even
        // though it holds an enclosure.
        server.createContext("/broken.xml", TestSupport.respond(200, "application/rss+xml",
                "<rss><channel><item><enclosure url=\"https://example.com/x.mp3\"/></item><item></channel></rss>".getBytes()));
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "List");
        // A genre set on the expander is kept even though the feed supplies a category.
        expander.genre = "Kept";
        // A new expander is pending until expand runs; afterwards it is neither pending, running
        // nor cancelled.
        assertTrue(expander.isPending());

        // Five sources go in and four tracks come out. The asset and the stream pass through
        // unchanged, the 404 and broken feeds drop out, and the good feed becomes two episodes in
        // place of its single entry.
        Playlist playlist = expander.expand(
                new String[]{"audio/chime.wav", TestSupport.url(server, "/missing.xml"),
                        TestSupport.url(server, "/feed.xml"), TestSupport.url(server, "/broken.xml"),
                        "https://example.com/live"},
                new String[]{"Chime", "Missing", "Podcast", "Broken", "Radio"},
                new String[]{"a", "b", "c", "d", "e"},
                new String[]{"asset", "feed", "feed", "feed", "stream"}).build();
        assertFalse(expander.isPending() || expander.isRunning() || expander.isCancelled());

        assertEquals("id", playlist.id);
        assertEquals("List", playlist.title);
        // Four tracks: one asset, plus two episodes, plus one stream.
        assertEquals(4, playlist.size());
        assertTrue(playlist.getItem(0).isAsset());
        AudioItem episode = playlist.getItem(1);
        assertEquals("Episode 2", episode.title);
        assertEquals("<b>Second</b>", episode.description);
        assertEquals("https://example.com/ep2.mp3", episode.uri);
        assertTrue(episode.isCacheable() && !episode.type.isLiveStream());
        assertEquals("https://example.com/ep1.mp3", playlist.getTrackUri(2));
        assertTrue(playlist.getItem(3).type.isLiveStream());

        // The artist comes from itunes:author, the album from the channel title and the artwork
        // from the image url. The url comes from the channel link, not the atom self link.
        assertEquals("Host", playlist.artist);
        assertEquals("Show", playlist.album);
        assertEquals("https://example.com/cover.png", playlist.artwork);
        assertEquals("https://example.com/show", playlist.url);
        assertEquals("About the show", playlist.description);
        assertEquals("Kept", playlist.genre);
    }

    @Test
    public void cancelFromAnotherThreadStopsAHangingFeed() throws Exception {
        CountDownLatch requested = new CountDownLatch(1);
        // Counts down as soon as the request arrives, then holds the connection without a response
        // until released.
        server = TestSupport.serve("/slow.xml", exchange -> {
            requested.countDown();
            try {
                release.await(20, TimeUnit.SECONDS);
            }
            catch (InterruptedException e) {
                // the test is over
            }
            exchange.close();
        });
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "List");
        // The feed comes first, so expand is blocked on it when cancel arrives.
        Thread worker = new Thread(() -> expander.expand(new String[]{TestSupport.url(server, "/slow.xml"),
                "audio/chime.wav"}, new String[]{"Slow", "Chime"}, new String[]{"", ""},
                new String[]{"feed", "asset"}));
        worker.start();
        // Waits until the request has reached the server, so the expander is mid-fetch when it is
        // checked and cancelled.
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        assertTrue(expander.isRunning());

        // Called from the test thread while the worker is blocked on the fetch. The join below
        // shows that cancel ends that wait without any answer from the server.
        expander.cancel();
        worker.join(5000);
        assertFalse(worker.isAlive());
        assertTrue(expander.isCancelled());
        // A cancelled expander gives no playlist at all, not a partial one.
        assertNull(expander.build());
    }
}
