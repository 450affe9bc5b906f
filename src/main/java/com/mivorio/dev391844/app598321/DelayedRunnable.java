package com.mivorio.dev391844.app598321;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread at a fixed interval between start() and stop(); the paused
 * screens use it to blink the current-time label.
 */
public class DelayedRunnable {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable repeater = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public DelayedRunnable(Runnable task) {
        this.task = task;
    }

    public void start() {
        handler.removeCallbacks(repeater);
        handler.postDelayed(repeater, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(repeater);
    }
}
