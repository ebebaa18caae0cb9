/*
 * Repeats a Runnable every 500 ms on the Handler of the thread that created the timer, which must
 * have a Looper. startBlink posts the first tick after one interval, and each tick reposts itself
 * while running. stopBlink clears the flag and removes the pending tick.
 */
package com.elsadex.suarakutilangpikat2018.offline;

import android.os.Handler;

/**
 * Runs its Runnable on a steady tick on the main thread between startBlink and stopBlink.
 */
public class BlinkTimer {

    private static final long TICK_MILLIS = 500;

    private final Handler handler = new Handler();
    private final Runnable blink;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (running) {
                blink.run();
                handler.postDelayed(this, TICK_MILLIS);
            }
        }
    };

    public BlinkTimer(Runnable blink) {
        this.blink = blink;
    }

    /**
     * A second start while running keeps the one tick chain.
     */
    public void startBlink() {
        if (!running) {
            running = true;
            // The first blink comes one interval after starting, not at once.
            handler.postDelayed(tick, TICK_MILLIS);
        }
    }

    public void stopBlink() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
