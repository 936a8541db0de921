/*
 * Defers an activity launch: the constructor stores a context and an intent, and each call to run
 * starts that intent from that context.
 */
package com.mivorio.dev476632.app660591;

import android.content.Context;
import android.content.Intent;

public final class ActivityStarter implements Runnable {

    private final Intent intent;
    private final Context context;

    public ActivityStarter(Context context, Intent intent){
        this.context = context;
        this.intent = intent;
    }

    @Override
    public void run() {
        context.startActivity(intent);
    }
}
