/*
 * Repeats a task every 500 milliseconds on the main looper between start and stop, with the first
 * run one interval after start.
 */
package com.quaredex.seribulagu.dangdutkoplo;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread at a steady interval while started.
 */
public class BlinkTimer {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    /**
     * tick reads this before each run, so a tick already taken from the queue when stop is called
     * does nothing and posts no more.
     */
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (running) {
                task.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    /** Starts the ticks; a timer already started keeps its rhythm. */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        running = false;
        // Removing the posted tick lets a start right after stop begin a fresh interval without an
        // old tick running alongside it.
        handler.removeCallbacks(tick);
    }
}
