/*
 * Runs CrawlerTask and AssetMetadataTask under Robolectric against a local HTTP server and bundled
 * audio assets. Both crawl and readAsset route their callbacks to record, which checks the thread
 * and appends the result to results. await polls through TestSupport.waitFor and removes the
 * oldest result, so callbacks are consumed in arrival order. A test that starts a server keeps it
 * in server so tearDown can stop it even after a failed assertion.
 */
package com.mivorio.dev886230.app1021315;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /** Each callback adds its argument: a TrackInfo2, or the failed URL. */
    private final List<Object> results = new CopyOnWriteArrayList<>();
    private HttpServer server;

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
    }

    private void record(Object result) {
        // A callback run on the worker thread fails here, so every test also shows delivery on the
        // main thread.
        assertSame(Looper.getMainLooper(), Looper.myLooper());
        results.add(result);
    }

    private CrawlerTask crawl(String url) {
        CrawlerTask task = new CrawlerTask(new CrawlerCallbacks() {
            @Override
            public void onInfoReceived(TrackInfo2 info) {
                record(info);
            }

            @Override
            public void onInfoFailed(String failedUrl) {
                record(failedUrl);
            }
        });
        task.execute(url);
        return task;
    }

    private Object await() {
        TestSupport.waitFor("a track-info callback", () -> !results.isEmpty());
        // Taking the oldest result lets one test crawl twice and check each callback in turn; a
        // leftover result would make the next await return at once.
        return results.remove(0);
    }

    private static byte[] page(String body) {
        return ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void crawlerReadsStatusPageAtStreamServerRoot() throws Exception {
        // The first six comma-separated numbers map in order to current listeners, status, peak,
        // max, unique listeners and bitrate; everything after the sixth comma, commas included, is
        // the song title.
        server = TestSupport.serve("/7.html", TestSupport.respond(200, "text/html",
                page("12,1,40,100,9,128,Band, The - Song, Live")));
        // The URL names a stream path but the page is served only at /7.html, so passing shows the
        // crawler requests /7.html at the server root.
        crawl(TestSupport.url(server, "/stream/live.mp3"));
        TrackInfo2 info = (TrackInfo2) await();
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(40, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Band, The - Song, Live", info.getSongTitle());
    }

    @Test
    public void crawlerReportsStreamUrlWhenPageHasAnotherShapeOrServerIsGone() throws Exception {
        // These fields are words, not numbers, so the crawler must report failure with the exact
        // URL it was given.
        server = TestSupport.serve("/", TestSupport.respond(200, "text/html",
                page("Welcome, friends, to, our, station, home, of, music")));
        String url = TestSupport.url(server, "/;stream.mp3");
        crawl(url);
        assertEquals(url, await());

        // With the server stopped, the same URL cannot connect, and that too must end in
        // onInfoFailed with the original URL.
        server.stop(0);
        crawl(url);
        assertEquals(url, await());
    }

    @Test
    public void cancelledCrawlerReportsNothing() throws Exception {
        // requested shows the task is inside its request when it is cancelled; release holds the
        // response back until after cancel.
        CountDownLatch requested = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        server = TestSupport.serve("/", exchange -> {
            requested.countDown();
            try {
                release.await();
            }
            catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            TestSupport.respond(200, "text/html", page("1,1,1,1,1,64,Song")).handle(exchange);
        });
        CrawlerTask task = crawl(TestSupport.url(server, "/"));
        assertTrue(requested.await(20, TimeUnit.SECONDS));
        task.cancel(true);
        release.countDown();
        // A cancelled task reaches FINISHED without either callback, so the test waits on status
        // rather than await and then checks that results stayed empty.
        TestSupport.waitFor("the task to finish", () -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertTrue(results.isEmpty());
    }

    private TrackInfo2 readAsset(AssetFileDescriptor afd) {
        new AssetMetadataTask(this::record).execute(afd);
        return (TrackInfo2) await();
    }

    @Test
    public void assetMetadataReadsTagsOrGivesEmpty() throws Exception {
        AssetFileDescriptor chime = app.getAssets().openFd("audio/chime.wav");
        // The shadow retriever matches metadata by data source, so the source is built from the
        // same descriptor, offset and length as the asset handed to the task.
        DataSource source = DataSource.toDataSource(chime.getFileDescriptor(), chime.getStartOffset(), chime.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Chime");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        TrackInfo2 info = readAsset(chime);
        assertEquals("Chime", info.title);
        assertEquals("Mivorio", info.artist);
        assertEquals("Tones", info.album);
        assertEquals("2019", info.year);
        assertEquals("Chime", info.getSongTitle());

        // bells.wav has no metadata registered, so the task must return the shared empty instance
        // itself, which assertSame checks.
        assertSame(TrackInfo2.empty(), readAsset(app.getAssets().openFd("audio/bells.wav")));
        assertEquals("", TrackInfo2.empty().getSongTitle());
    }
}
