package com.mivorio.dev476632.app660591;

import android.app.Application;

/** The app's process: starts the push notifications once, when the app starts. */
public class MivorioApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        NotificationHelper.init(this);
    }
}
