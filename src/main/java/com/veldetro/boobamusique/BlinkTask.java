/*
 * Keeps an action repeating by having the task post itself again through a main-looper Handler
 * after each run; the running flag and removeCallbacks together end the chain.
 */
package com.veldetro.boobamusique;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on the UI thread every half second from start() until stop(). Both calls may be
 * repeated: a second start() or stop() changes nothing.
 */
public class BlinkTask implements Runnable
{
    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable action;
    private boolean running;

    public BlinkTask(Runnable action)
    {
        this.action = action;
    }

    public void start()
    {
        if (!running) {
            running = true;
            // The first run comes one interval after start, not at once.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    }

    public void stop()
    {
        running = false;
        // Clearing the flag also keeps a run that is already executing from posting itself again.
        handler.removeCallbacks(this);
    }

    @Override
    public void run()
    {
        if (running) {
            action.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    }
}
