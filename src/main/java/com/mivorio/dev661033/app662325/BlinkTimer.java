package com.mivorio.dev661033.app662325;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread once per tick between start() and stop(); the audio screens use
 * it to make the current-time label blink while playback is paused.
 */
public class BlinkTimer {

    private static final long TICK_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // A tick reschedules itself only while running is set, so clearing the flag in stop()
            // ends the chain even for a tick already posted.
            if (running) {
                task.run();
                handler.postDelayed(this, TICK_MILLIS);
            }
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    public void start() {
        // A second start() while running does nothing, so only one tick chain ever runs; the first
        // task run comes one tick (500 ms) after start, not at once.
        if (!running) {
            running = true;
            handler.postDelayed(tick, TICK_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
