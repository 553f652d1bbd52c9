/*
 * Reschedules one Runnable on the main Looper and uses removeCallbacks to keep at most one tick
 * pending.
 */
package com.sytabex.musikpopsunda;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second between start and stop; the screens use it to
 * blink the current time while paused.
 */
public class BlinkTimer {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // The task runs before the next tick is queued, so each period is measured from the
            // end of the previous run.
            task.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    /**
     * A second start while running restarts the period rather than adding a second tick.
     */
    public void start() {
        handler.removeCallbacks(tick);
        // The first run comes after one interval, not at once.
        handler.postDelayed(tick, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
