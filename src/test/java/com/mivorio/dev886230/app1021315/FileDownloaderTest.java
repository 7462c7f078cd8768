/*
 * Runs FileDownloader through one Robolectric ServiceController against a local HttpServer,
 * sending downloads and cancels as start commands and reading the outcome from captured
 * broadcasts. result() treats the first broadcast that is neither DOWNLOADING nor PROGRESS as the
 * outcome, and awaitResult polls for it because the transfer runs off the test thread. Tests cover
 * a full download with progress, an HTTP error and a refused content type, and a cancel followed
 * by a fresh download on the same service.
 */
package com.mivorio.dev886230.app1021315;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String P = "com.mivorio.dev886230.app1021315.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = TestSupport.captureLocal(app,
            P + "FileDownloader.broadcast.DOWNLOADING", P + "FileDownloader.broadcast.PROGRESS",
            P + "FileDownloader.broadcast.DOWNLOADED", P + "FileDownloader.broadcast.CANCELLED",
            P + "FileDownloader.broadcast.ERROR");
    private HttpServer server;
    /**
     * Created once and reused, so a later command such as a cancel reaches the same instance that
     * runs the download.
     */
    private ServiceController<FileDownloader> controller;
    private int startId;

    @After
    public void tearDown() {
        if (controller != null) controller.destroy();
        if (server != null) server.stop(0);
    }

    private void start(Intent intent) {
        if (controller == null) controller = Robolectric.buildService(FileDownloader.class, intent).create();
        // Each start command gets the next start id: 1, 2, and so on.
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    private Intent download(String url, File target) {
        Intent intent = new Intent(app, FileDownloader.class);
        intent.putExtra(P + "extra.FROM_URI", url);
        intent.putExtra(P + "extra.TO_PATH", target.getPath());
        intent.putExtra(P + "extra.ACCEPT_HEADER", "audio/*");
        intent.putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
        return intent;
    }

    private Intent awaitResult() {
        TestSupport.waitFor("a download result", () -> result() != null);
        return result();
    }

    private Intent result() {
        for (Intent i : broadcasts) {
            if (!i.getAction().endsWith("DOWNLOADING") && !i.getAction().endsWith("PROGRESS")) return i;
        }
        return null;
    }

    @Test
    public void downloadsWithProgressAndDownloadedBroadcast() throws Exception {
        // 3 MB filled with 7s, large enough for progress broadcasts to be sent.
        byte[] body = new byte[3 * 1024 * 1024];
        Arrays.fill(body, (byte) 7);
        server = TestSupport.serve("/song.mp3", TestSupport.respond(200, "audio/mpeg", body));
        // The sub directory does not exist beforehand, so reading the file back shows the download
        // creates it.
        File target = new File(app.getCacheDir(), "sub/song.mp3");

        start(download(TestSupport.url(server, "/song.mp3"), target));

        Intent result = awaitResult();
        assertEquals(P + "FileDownloader.broadcast.DOWNLOADED", result.getAction());
        assertEquals(target.getAbsolutePath(), result.getStringExtra(P + "extra.TO_PATH"));
        assertArrayEquals(body, Files.readAllBytes(target.toPath()));
        assertTrue(TestSupport.hasAction(broadcasts, P + "FileDownloader.broadcast.DOWNLOADING"));
        Intent progress = broadcasts.stream().filter(i -> i.getAction().endsWith("PROGRESS")).findFirst().get();
        // The first PROGRESS broadcast reports the full 3145728-byte total and at least 2 MB
        // received.
        assertEquals(body.length, progress.getLongExtra(P + "extra.TOTAL_BYTES", 0));
        assertTrue(progress.getLongExtra(P + "extra.PROGRESS_BYTES", 0) >= 2 * 1024 * 1024);
    }

    @Test
    public void missingFileAndRefusedContentTypeEndInError() throws Exception {
        server = TestSupport.serve("/missing.mp3", TestSupport.respond(404, "audio/mpeg", new byte[0]));
        // The content type carries a charset, so the refusal must match text/html within
        // "text/html; charset=utf-8", and the message names it.
        server.createContext("/page.html", TestSupport.respond(200, "text/html; charset=utf-8", "<html/>".getBytes()));
        File target = new File(app.getCacheDir(), "x.mp3");

        start(download(TestSupport.url(server, "/missing.mp3"), target));
        Intent result = awaitResult();
        assertEquals(P + "FileDownloader.broadcast.ERROR", result.getAction());
        assertTrue(result.getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));

        // Clearing the list keeps awaitResult from returning the earlier 404 ERROR.
        broadcasts.clear();
        start(download(TestSupport.url(server, "/page.html"), target));
        result = awaitResult();
        assertEquals(P + "FileDownloader.broadcast.ERROR", result.getAction());
        assertTrue(result.getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
    }

    @Test
    public void cancelStopsTheRunningDownloadAndTheNextOneStillWorks() throws Exception {
        CountDownLatch sending = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        int size = 6 * 1024 * 1024;
        // Sends 3 MB, then waits for release for at most 10 seconds before the rest; a failed
        // write after the client leaves is swallowed.
        server = TestSupport.serve("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, size);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[size / 2]);
                out.flush();
                sending.countDown();
                release.await(10, TimeUnit.SECONDS);
                out.write(new byte[size / 2]);
            }
            catch (Exception e) {
                // the client went away
            }
        });
        server.createContext("/fast.mp3", TestSupport.respond(200, "audio/mpeg", new byte[100]));
        String slow = TestSupport.url(server, "/slow.mp3");

        start(download(slow, new File(app.getCacheDir(), "slow.mp3")));
        // The cancel is sent only once the first half is out, so it meets a running transfer.
        assertTrue(sending.await(10, TimeUnit.SECONDS));
        Intent cancel = new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class);
        cancel.putExtra(P + "extra.FROM_URI", slow);
        start(cancel);
        // Releasing after the cancel makes the outcome depend on the cancel, not on the server
        // stalling.
        release.countDown();

        Intent result = awaitResult();
        assertEquals(P + "FileDownloader.broadcast.CANCELLED", result.getAction());
        assertEquals(slow, result.getStringExtra(P + "extra.FROM_URI"));

        broadcasts.clear();
        File fast = new File(app.getCacheDir(), "fast.mp3");
        start(download(TestSupport.url(server, "/fast.mp3"), fast));
        result = awaitResult();
        assertEquals(P + "FileDownloader.broadcast.DOWNLOADED", result.getAction());
        assertTrue(fast.exists());
        // The cancel must not carry over to the next download: no CANCELLED broadcast after it.
        assertFalse(TestSupport.hasAction(broadcasts, P + "FileDownloader.broadcast.CANCELLED"));
    }
}
