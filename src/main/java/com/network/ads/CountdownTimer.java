/*
 * Wraps the platform CountDownTimer so that callers get ticks and the finish through one listener
 * that can be set or replaced after construction. Calls must follow the order construct,
 * setListener, start.
 */
package com.network.ads;

import android.os.CountDownTimer;

/**
 * Counts down the given seconds in steps on the Looper of the thread that makes it. When the count
 * runs out the timer stops itself and reports onFinish(true); cancel() stops it and calls nothing
 * back.
 */
public class CountdownTimer {
    private final CountDownTimer timer;
    private TickListener listener = null;

    public interface TickListener {
        void onTick(long millisUntilFinished);

        /**
         * Called once, with true, when the count has run out and the timer has cancelled itself.
         */
        void onFinish(boolean ranOut);
    }

    public CountdownTimer(long seconds, long stepSeconds) {
        // Seconds are turned into milliseconds; for example, CountdownTimer(5, 1) counts 5000 ms
        // in steps of 1000 ms.
        timer = new CountDownTimer(seconds * 1000, stepSeconds * 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // The listener is read on each callback, so setting it after start takes effect
                // from the next tick; a null listener drops the event.
                if (listener != null)
                    listener.onTick(millisUntilFinished);
            }

            @Override
            public void onFinish() {
                if (listener != null)
                    listener.onFinish(true);
            }
        };
    }

    public void setListener(TickListener listener) {
        this.listener = listener;
    }

    public void start() {
        timer.start();
    }

    public void cancel() {
        timer.cancel();
    }
}
