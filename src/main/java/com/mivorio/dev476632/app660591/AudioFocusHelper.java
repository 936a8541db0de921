/*
 * Wraps AudioManager focus calls for one AudioService and passes each focus change on to its
 * onFocusChange. The AudioFocusRequest overloads use the newer request-object form. The int
 * overloads register this object as the listener for the music stream.
 */
package com.mivorio.dev476632.app660591;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/** Requests and abandons audio focus for the service and tells it when focus changes. */
class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

    private final AudioService service;
    private final AudioManager audioManager;

    AudioFocusHelper(AudioService service) {
        this.service = service;
        this.audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    boolean requestFocus(AudioFocusRequest request) {
        // Each method returns true only for AUDIOFOCUS_REQUEST_GRANTED; a delayed grant or a
        // failure gives false.
        return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean requestFocus(int durationHint) {
        return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, durationHint)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocus(AudioFocusRequest request) {
        return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocus() {
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        service.onFocusChange(focusChange);
    }
}
