package com.dorvarel.radioscatolicas;

import android.os.Handler;

/**
 * Runs an action every delayMillis on the main thread while running is set.
 */
final class BlinkController {
    boolean running;
    final Handler handler = new Handler();
    final long delayMillis = 500L;
    final Runnable blinkRunnable;

    BlinkController(final Runnable action) {
        blinkRunnable = new Runnable() {
            @Override
            public void run() {
                action.run();
                if (running) {
                    handler.postDelayed(this, delayMillis);
                }
            }
        };
    }
}
