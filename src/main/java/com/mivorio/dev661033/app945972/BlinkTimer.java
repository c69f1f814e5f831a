package com.mivorio.dev661033.app945972;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second between start() and stop(); the screens use it
 * to blink the elapsed time while paused.
 */
public final class BlinkTimer
{
    private static final long PERIOD_MS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkTimer(final Runnable task)
    {
        tick = new Runnable()
        {
            @Override
            public void run()
            {
                task.run();
                handler.postDelayed(this, PERIOD_MS);
            }
        };
    }

    public void start()
    {
        stop();
        handler.postDelayed(tick, PERIOD_MS);
    }

    public void stop()
    {
        handler.removeCallbacks(tick);
    }
}
