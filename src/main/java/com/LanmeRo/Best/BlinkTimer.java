package com.LanmeRo.Best;

import android.os.Handler;
import android.os.Looper;

/** Runs a task on the main thread every half second from start() until stop() or cancel(). */
public class BlinkTimer {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running)
                return;
            task.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    /** Starts the ticks; does nothing while already running. */
    public void start() {
        if (running)
            return;
        running = true;
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }

    public void cancel() {
        stop();
    }
}
