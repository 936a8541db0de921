package com.mivorio.dev476632.app660591;

import android.os.Handler;
import android.os.Looper;

// Runs an action over and over on the main thread, every interval, until stopped
class Blinker {
    boolean running;
    final Handler handler = new Handler(Looper.getMainLooper());
    long interval = 500;
    final Runnable task;

    Blinker(final Runnable action) {
        task = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    action.run();
                    handler.postDelayed(this, interval);
                }
            }
        };
    }

    void stop() {
        handler.removeCallbacks(task);
        running = false;
    }
}
