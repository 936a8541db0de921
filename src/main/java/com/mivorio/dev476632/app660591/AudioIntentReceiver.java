/*
 * Forwards two broadcasts to AudioService: an audio-becoming-noisy broadcast becomes a pause
 * request handed straight to the registering service's onStartCommand, and a media button key-down
 * is sent through startService as a key action carrying the key code as a decimal string.
 */
package com.mivorio.dev476632.app660591;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

public class AudioIntentReceiver extends BroadcastReceiver {

    // Set when a running service registers this receiver for noisy audio
    private final AudioService service;

    public AudioIntentReceiver() {
        // Without a service, noisy-audio broadcasts are ignored and only media button handling
        // works.
        this(null);
    }

    AudioIntentReceiver(AudioService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction()) && service != null) {
            Intent pauseIntent = new Intent(service.getPauseAction(), null, context, service.getClass());
            pauseIntent.putExtra(AudioService.EXTRA_IGNORE_PAUSE_IF_STOPPED, true);
            service.onStartCommand(pauseIntent, 0, 0);
        } else if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            // Key-up events are dropped so that each press is forwarded only once.
            if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
                Intent keyIntent = new Intent(AudioService.ACTION_KEY, null, context, AudioService.class);
                keyIntent.putExtra(AudioService.EXTRA_KEY, String.valueOf(event.getKeyCode()));
                context.startService(keyIntent);
            }
        }
    }
}
