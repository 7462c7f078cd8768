/*
 * One main-thread Handler drives a Runnable that reposts itself. The first tick comes 500 ms after
 * start(), each tick schedules the next, and stop() removes the pending one.
 */
package com.mivorio.dev886230.app1021315;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every 500 ms between start() and stop(), e.g. to blink a label. */
public class TitleBlinker {
    private static final long INTERVAL = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // Because the repost comes after the tick, a slow tick delays the next one by its own
            // running time.
            handler.postDelayed(this, INTERVAL);
        }
    };

    public TitleBlinker(Runnable tick) {
        this.tick = tick;
    }

    /** Screens call start() on every Paused broadcast, so a running blinker is left as it is. */
    public void start() {
        if (running) {
            return;
        }
        running = true;
        handler.postDelayed(loop, INTERVAL);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
