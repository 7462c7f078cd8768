/*
 * Static helpers used by the tests. serve() and url() start a loopback HTTP server and build its
 * addresses, and respond() answers every request with one fixed reply. waitFor() polls a condition
 * while idling the main looper. captureLocal() records matching local broadcasts into a list that
 * tests read or clear. These helpers share no state.
 */
package com.mivorio.dev886230.app1021315;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Shared test plumbing: a loopback HTTP server, local broadcast capture and waiting. */
final class TestSupport {
    private TestSupport() {
    }

    /** An HTTP server on 127.0.0.1 at a free port; stop it with stop(0). */
    static HttpServer serve(String path, HttpHandler handler) throws IOException {
        // Port 0 lets the system pick a free port; a backlog of 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, handler);
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** A handler answering every request with code, content type and body. */
    static HttpHandler respond(int code, String contentType, byte[] body) {
        return exchange -> {
            if (contentType != null) exchange.getResponseHeaders().add("Content-Type", contentType);
            // A length of -1 means no body, while 0 would mean chunked; an empty body therefore
            // sends -1.
            exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        };
    }

    /** Runs the main looper until condition holds, failing after 20 s. */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            // The condition is checked before the deadline each round, so one that already holds
            // returns without idling.
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            // Runs main-looper tasks queued by worker threads, such as posted broadcasts, and the
            // sleep gives those threads time to work.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            }
            catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Records the local broadcasts (category DEFAULT) of the given actions. */
    static List<Intent> captureLocal(Context context, String... actions) {
        // Copy-on-write, so a test can read the list while a receiver call adds to it.
        List<Intent> received = new CopyOnWriteArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        // All of an intent's categories must be in the filter, so intents that carry DEFAULT
        // match; intents with no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    static boolean hasAction(List<Intent> intents, String action) {
        // A null action on an intent simply does not match.
        for (Intent i : intents) if (action.equals(i.getAction())) return true;
        return false;
    }
}
