/*
 * Turns media-button broadcasts into start intents for SoundboardService. Only key-down events
 * with a handled key code get through, and each maps to an action suffix that the service's
 * onStartCommand recognises.
 */
package com.mivorio.dev476632.app660591;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

public class SoundboardIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Any intent that is not a media-button action gives a null event and is dropped at the
        // next check.
        KeyEvent event = Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())
                ? intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT) : null;
        // Only ACTION_DOWN passes, so one press, which sends down and up, starts the service once.
        if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
            return;
        }
        String action;
        switch (event.getKeyCode()) {
        case KeyEvent.KEYCODE_MEDIA_PLAY:
            action = "PLAY_IF_PAUSED";
            break;
        case KeyEvent.KEYCODE_MEDIA_PAUSE:
        // Pause, play/pause toggle and headset hook all fall through to the same pause-if-playing
        // action.
        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
        case KeyEvent.KEYCODE_HEADSETHOOK:
            action = "PAUSE_IF_PLAYING";
            break;
        case KeyEvent.KEYCODE_MEDIA_STOP:
            action = "STOP";
            break;
        case KeyEvent.KEYCODE_MEDIA_NEXT:
            action = "SKIP";
            break;
        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            action = "REWIND";
            break;
        default:
            // Any other key code returns without starting the service.
            return;
        }
        // The suffix is added to the service's action prefix. For example KEYCODE_MEDIA_NEXT gives
        // "...soundboard.action.SKIP", which equals getSkipAction() in SoundboardService.
        context.startService(new Intent("com.mivorio.dev476632.app660591.soundboard.action." + action, null,
                context, SoundboardService.class));
    }
}
