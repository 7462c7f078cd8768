/*
 * Exercises AudioCacheService under Robolectric the way a screen does: bound for direct calls such
 * as getItem, setCurrentFile and cancelDownload, and started with DOWNLOAD and DELETE intents. A
 * local HttpServer serves the audio. Every outcome is read from broadcasts captured by
 * TestSupport.captureLocal, which the broadcast helper searches by action and one string extra.
 * StartedServices delivers started commands and polls with waitFor until a condition holds. Two
 * latches let slowSong freeze a transfer halfway, so a test can act while a download is still
 * running.
 */
package com.mivorio.dev886230.app1021315;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** AudioCacheService as a screen uses it: bound, and through its DOWNLOAD and DELETE intents. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.mivorio.dev886230.app1021315.";
    /**
     * Size of the slow response: slowSong sends SLOW_SIZE / 2 = 3 MB, then waits, so the download
     * is known to be mid-transfer when a test acts on it.
     */
    private static final int SLOW_SIZE = 6 * 1024 * 1024;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The list is never cleared here and keeps every broadcast of the test, so helpers match by
     * action plus an extra value rather than by position.
     */
    private final List<Intent> broadcasts = TestSupport.captureLocal(app,
            P + "AudioCache.broadcast.ALREADY_IN_CACHE", P + "AudioCache.broadcast.DOWNLOADED",
            P + "AudioCache.broadcast.DELETED", P + "AudioCache.broadcast.ERROR",
            P + "AudioCache.broadcast.LOADED", P + "AudioCacheSaver.broadcast.SAVED");
    private final StartedServices services = new StartedServices(app);
    private final byte[] body = "a short tune".getBytes();
    /**
     * Counted down by the slow server once the first half has been flushed; tests wait on
     * getCount() == 0 before cancelling or switching files.
     */
    private final CountDownLatch sending = new CountDownLatch(1);
    /**
     * Lets the slow server send its second half; the server waits on it for at most 10 seconds.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private AudioCacheService cache;

    @After
    public void tearDown() {
        services.destroyAll();
        // Releasing here lets a slow handler still waiting finish at once, so it is not left
        // holding the server thread for up to 10 seconds before stop.
        release.countDown();
        if (server != null) server.stop(0);
        // The registry is static and outlives the test.
        AudioCacheService.putCache("main.dat", null);
        AudioCacheService.putCache("screen.dat", null);
    }

    /**
     * Marks the service bindable in StartedServices, binds with BIND_AUTO_CREATE and polls until
     * onServiceConnected has stored the instance. The binder's serviceRef yields the service
     * object itself, so tests call its methods directly.
     */
    private AudioCacheService bind() {
        Intent intent = new Intent(app, AudioCacheService.class);
        services.bindable(AudioCacheService.class, intent);
        // A one-element array lets the anonymous connection write the instance that the poll and
        // the return then read.
        AudioCacheService[] bound = new AudioCacheService[1];
        app.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        TestSupport.waitFor("the cache service", () -> bound[0] != null);
        return bound[0];
    }

    private Intent command(String action, String url) {
        // For example, command("DELETE", url) yields action P + "AudioCache.action.DELETE", aimed
        // explicitly at AudioCacheService, with url in FROM_URI.
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(P + "extra.FROM_URI", url);
        return intent;
    }

    /**
     * Returns the first captured intent whose action is P + action and whose string extra P +
     * "extra." + extra equals value, or null. Calling equals on value makes a missing extra simply
     * not match.
     */
    private Intent broadcast(String action, String extra, String value) {
        for (Intent i : broadcasts) {
            if (i.getAction().equals(P + action) && value.equals(i.getStringExtra(P + "extra." + extra))) return i;
        }
        return null;
    }

    /**
     * Serves body as 200 audio/mpeg at path, sends DOWNLOAD and blocks until DOWNLOADED for that
     * URL arrives. The server is kept in the field so tearDown stops it.
     */
    private String downloaded(String path) throws Exception {
        server = TestSupport.serve(path, TestSupport.respond(200, "audio/mpeg", body));
        String url = TestSupport.url(server, path);
        app.startService(command("DOWNLOAD", url));
        services.waitFor("DOWNLOADED", () -> broadcast("AudioCache.broadcast.DOWNLOADED", "FROM_URI", url) != null);
        return url;
    }

    @Test
    public void downloadEndsDownloadedAndARepeatIsAnsweredFromTheCache() throws Exception {
        cache = bind();
        String url = downloaded("/song.mp3");

        CacheItem item = cache.getItem(url);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
        // A finished download is expected to be pinned, and its fileName is what getFilePath
        // reports.
        assertTrue(item.pinned);
        assertEquals(item.fileName, cache.getFilePath(url));
        assertArrayEquals(body, Files.readAllBytes(new File(cache.getFilePath(url)).toPath()));
        assertTrue(shadowOf(cache).isForegroundStopped());

        // A second DOWNLOAD of the same URL must answer ALREADY_IN_CACHE with the existing path in
        // TO_PATH, and still leave the foreground state stopped.
        app.startService(command("DOWNLOAD", url));
        services.waitFor("ALREADY_IN_CACHE", () -> broadcast("AudioCache.broadcast.ALREADY_IN_CACHE", "TO_PATH", item.fileName) != null);
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void autoplaySendsThePendingIntentOnceTheFileIsThere() throws Exception {
        server = TestSupport.serve("/song.mp3", TestSupport.respond(200, "audio/mpeg", body));
        String url = TestSupport.url(server, "/song.mp3");
        cache = bind();
        // The receiver records the file length at the moment the PendingIntent fires; the list is
        // thread-safe because the poll reads it while the receiver may add. A single entry equal
        // to body.length shows the intent fired once, and only after the whole file was written.
        List<Long> sizeWhenSent = new CopyOnWriteArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sizeWhenSent.add(new File(cache.getFilePath(url)).length());
            }
        }, new IntentFilter("test.PLAY"), Context.RECEIVER_NOT_EXPORTED);
        Intent download = command("DOWNLOAD", url);
        download.putExtra(P + "extra.AUTOPLAY", true);
        download.putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getBroadcast(app, 1, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE));

        app.startService(download);
        services.waitFor("autoplay", () -> !sizeWhenSent.isEmpty() && broadcast("AudioCache.broadcast.DOWNLOADED", "FROM_URI", url) != null);
        assertEquals(Collections.singletonList((long) body.length), sizeWhenSent);
    }

    /** Serves 6 MB, holding back the second half until release; sending counts down at the halt. */
    private String slowSong() throws Exception {
        server = TestSupport.serve("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // The full SLOW_SIZE length is declared up front, so the client expects 6 MB and keeps
            // reading across the pause.
            exchange.sendResponseHeaders(200, SLOW_SIZE);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[SLOW_SIZE / 2]);
                out.flush();
                sending.countDown();
                // The wait is capped so a test that never releases cannot hang the server forever.
                release.await(10, TimeUnit.SECONDS);
                out.write(new byte[SLOW_SIZE / 2]);
            }
            catch (Exception e) {
                // the client went away
            }
        });
        return TestSupport.url(server, "/slow.mp3");
    }

    @Test
    public void cancelDownloadEndsCancelled() throws Exception {
        String url = slowSong();
        cache = bind();
        app.startService(command("DOWNLOAD", url));
        // Waiting for the first half guarantees the cancel meets a running transfer rather than a
        // queued one.
        services.waitFor("the download to run", () -> sending.getCount() == 0);

        cache.cancelDownload(url);
        // The cancel is processed before the server is released, so the transfer cannot complete
        // first and end as DOWNLOADED.
        services.run();
        release.countDown();
        services.waitFor("CANCELLED", () -> cache.getItem(url).status == CacheItem.CacheStatus.CANCELLED);
        // A cancelled download must leave no partial file at its path.
        assertFalse(new File(cache.getFilePath(url)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFileAndTheRecord() throws Exception {
        cache = bind();
        String url = downloaded("/song.mp3");
        String path = cache.getFilePath(url);

        app.startService(command("DELETE", url));
        services.waitFor("DELETED", () -> broadcast("AudioCache.broadcast.DELETED", "TO_PATH", path) != null);
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(url));
        // After DELETE the item record still exists but is no longer pinned, and isCached reports
        // false.
        assertFalse(cache.getItem(url).pinned);
    }

    @Test
    public void savedAndMergedMapsAreThereAfterTheServiceIsRecreated() {
        String first = "http://127.0.0.1/first.mp3";
        String second = "http://127.0.0.1/second.mp3";
        cache = bind();
        // Records made while screen.dat is current go into that map; second ends up STOPPED at
        // progress 4200.
        cache.setCurrentFile("screen.dat");
        cache.setStatus(second, CacheItem.CacheStatus.STOPPED);
        cache.setProgress(second, 4200);
        // Switching saves screen.dat, which loadAndMerge then folds into main.dat.
        cache.setCurrentFile("main.dat");
        services.waitFor("screen.dat saved", () -> broadcast("AudioCacheSaver.broadcast.SAVED", "FILENAME", "screen.dat") != null);
        // first is recorded in main.dat, so after the merge main.dat holds both URLs.
        cache.setStatus(first, CacheItem.CacheStatus.PAUSED);
        cache.setProgress(first, 1500);
        cache.loadAndMerge("screen.dat");
        services.waitFor("the merge", () -> broadcast("AudioCache.broadcast.LOADED", "FILENAME", "screen.dat") != null);
        // Destroying the service is expected to save main.dat, which the SAVED broadcast confirms
        // before the restart.
        services.destroy(AudioCacheService.class);
        services.waitFor("main.dat saved", () -> broadcast("AudioCacheSaver.broadcast.SAVED", "FILENAME", "main.dat") != null);

        // Dropping the registry entry makes the recreated service read main.dat from disk, so the
        // assertions below test what was saved and not a map still in memory.
        AudioCacheService.putCache("main.dat", null);
        cache = bind();
        cache.setCurrentFile("main.dat");
        services.waitFor("main.dat loaded", () -> broadcast("AudioCache.broadcast.LOADED", "FILENAME", "main.dat") != null);
        assertEquals(CacheItem.CacheStatus.PAUSED, cache.getItem(first).status);
        assertEquals(1500, cache.getItem(first).progress);
        assertEquals(CacheItem.CacheStatus.STOPPED, cache.getItem(second).status);
        assertEquals(4200, cache.getItem(second).progress);
        // The merge consumes screen.dat: its file is gone once its items are in main.dat.
        assertFalse(app.getFileStreamPath("screen.dat").exists());
    }

    @Test
    public void downloadForAFileNoLongerActiveIsRecordedInThatFile() throws Exception {
        String url = slowSong();
        cache = bind();
        // The download starts while screen.dat is current, so its result belongs in that file.
        cache.setCurrentFile("screen.dat");
        app.startService(command("DOWNLOAD", url));
        services.waitFor("the download to run", () -> sending.getCount() == 0);
        // Switching away mid-transfer saves screen.dat before the download finishes.
        cache.setCurrentFile("main.dat");
        services.waitFor("screen.dat saved", () -> broadcast("AudioCacheSaver.broadcast.SAVED", "FILENAME", "screen.dat") != null);

        release.countDown();
        services.waitFor("DOWNLOADED", () -> broadcast("AudioCache.broadcast.DOWNLOADED", "FROM_URI", url) != null);
        // The finished download is not added to main.dat, the map current when it ended.
        assertFalse(cache.hasItem(url));
        assertTrue(shadowOf(cache).isForegroundStopped());
        // Clearing the registry forces screen.dat to be read back from disk, where the completed 6
        // MB download must have been recorded.
        AudioCacheService.putCache("screen.dat", null);
        cache.setCurrentFile("screen.dat");
        services.waitFor("screen.dat loaded", () -> broadcast("AudioCache.broadcast.LOADED", "FILENAME", "screen.dat") != null);
        CacheItem item = cache.getItem(url);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
        assertTrue(item.pinned);
        assertEquals(SLOW_SIZE, new File(item.fileName).length());
    }

    @Test
    public void downloadFromAnUnreachableAddressEndsInError() throws Exception {
        server = TestSupport.serve("/", TestSupport.respond(200, "audio/mpeg", body));
        // The server is started only to get a real port for the URL. Stopping it at once makes the
        // connection fail, and setting the field to null keeps tearDown from stopping it again.
        String url = TestSupport.url(server, "/gone.mp3");
        server.stop(0);
        server = null;
        cache = bind();

        app.startService(command("DOWNLOAD", url));
        // Waits for any ERROR broadcast, then requires one whose FILE extra is the URL and which
        // carries a message.
        services.waitFor("ERROR", () -> TestSupport.hasAction(broadcasts, P + "AudioCache.broadcast.ERROR"));
        assertEquals(CacheItem.CacheStatus.ERROR, cache.getItem(url).status);
        Intent error = broadcast("AudioCache.broadcast.ERROR", "FILE", url);
        assertNotNull(error);
        assertNotNull(error.getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }
}
