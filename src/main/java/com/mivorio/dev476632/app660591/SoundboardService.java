/*
 * Specialises AudioService for short soundboard clips. It supplies its own action strings and
 * no-op playback callbacks, and takes transient, duckable audio focus. onStartCommand sends each
 * start intent's action to the matching playback method. A receiver registered in onCreate and
 * removed in onDestroy pauses playback when audio is about to become noisy. A replay while already
 * playing seeks back to zero first, so the clip restarts.
 */
package com.mivorio.dev476632.app660591;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    /**
     * It calls onStartCommand directly with a built pause intent instead of going through
     * startService, so the pause runs at once inside the broadcast callback.
     */
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                Intent pauseIntent = new Intent(getPauseAction(), null, context, AudioService.class);
                pauseIntent.putExtra(EXTRA_IGNORE_PAUSE_IF_STOPPED, true);
                onStartCommand(pauseIntent, 0, 0);
            }
        }
    };
    /**
     * Built lazily and cached, so requesting and abandoning focus on newer platforms use the same
     * request object.
     */
    protected AudioFocusRequest focusRequest = null;

    @Override
    public final String getPlayAction() { return "com.mivorio.dev476632.app660591.soundboard.action.PLAY"; }

    @Override
    public final String getPauseAction() { return "com.mivorio.dev476632.app660591.soundboard.action.PAUSE"; }

    @Override
    public final String getStopAction() { return "com.mivorio.dev476632.app660591.soundboard.action.STOP"; }

    @Override
    public final String getSkipAction() { return "com.mivorio.dev476632.app660591.soundboard.action.SKIP"; }

    @Override
    public final String getRewindAction() { return "com.mivorio.dev476632.app660591.soundboard.action.REWIND"; }

    @Override
    protected final void onPlaybackResumed() { }

    @Override
    protected final void onPlaybackPaused() { }

    @Override
    protected final void onPlaybackCompleted() { }

    @Override
    protected final void onPlaybackError() { }

    @Override
    protected final void onSourceChanged(String mediaId) { }

    @Override
    protected final void onMetadata(String title, long duration) { }

    @Override
    final void play(Intent intent) {
        // If a sound is already playing and the player can seek, it rewinds to 0 before
        // super.play, so a repeated play restarts the clip.
        if ((playbackState == State.Playing) && (player != null) && player.supports(PlayerControls.Command.SEEK_TO))
            player.seekTo(0);
        super.play(intent);
    }

    @Override
    final AudioFocusRequest getFocusRequest() {
        if (focusRequest == null) {
            // Asks for transient focus that allows ducking and accepts a delayed grant. It pauses
            // rather than ducks, and sends focus changes to focusHelper.
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK).setAudioAttributes(getAudioAttributes()).setAcceptsDelayedFocusGain(true).setWillPauseWhenDucked(true).setOnAudioFocusChangeListener(focusHelper).build();
        }
        return focusRequest;
    }

    @Override
    final int getFocusGain() { return AudioManager.AUDIOFOCUS_GAIN; }

    /**
     * Returns the negation of the platform's negative transient-loss constant, which makes it a
     * positive value.
     */
    @Override
    final int getFocusLoss() { return -AudioManager.AUDIOFOCUS_LOSS_TRANSIENT; }

    @Override
    final void requestFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android O and above the cached AudioFocusRequest is used. The state only becomes
            // FOCUSED when the helper reports that the request was granted.
            if ((focusState != FocusState.FOCUSED) && (focusHelper != null) && focusHelper.requestFocus(getFocusRequest())) {
                focusState = FocusState.FOCUSED;
            }
        }
        else {
            // Older platforms take the hint-only request with the same transient-may-duck gain.
            if ((focusState != FocusState.FOCUSED) && (focusHelper != null) && focusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)) {
                focusState = FocusState.FOCUSED;
            }
        }
    }

    @Override
    final void abandonFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // getFocusRequest returns the cached instance, so the abandon call matches the request
            // made earlier.
            if ((focusState == FocusState.FOCUSED) && (focusHelper != null) && focusHelper.abandonFocus(getFocusRequest())) {
                focusState = FocusState.NO_FOCUS;
            }
        }
        else {
            // State goes back to NO_FOCUS only when already focused and the helper reports the
            // abandon succeeded.
            if ((focusState == FocusState.FOCUSED) && (focusHelper != null) && focusHelper.abandonFocus()) {
                focusState = FocusState.NO_FOCUS;
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new AudioServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Register the broadcast receiver
        try {
            // Registered on the application context, and any exception from registration is
            // swallowed.
            getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        }
        catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregister the broadcast receiver
        try {
            // Unregistering a receiver that was never registered throws IllegalArgumentException,
            // which the empty catch absorbs.
            getApplicationContext().unregisterReceiver(noisyReceiver);
        }
        catch (Exception e) {
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Once the MediaPlayer is prepared, the state becomes Playing, the notification shows the
        // title with the "playing" label, and playback starts.
        setPlaybackState(State.Playing);
        setNotificationText(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, which a restart can deliver, is ignored. Unknown actions fall through
        // without doing anything.
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getRewindAction().equals(action)) {
                rewind();
            } else if ("com.mivorio.dev476632.app660591.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("com.mivorio.dev476632.app660591.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.mivorio.dev476632.app660591.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        // START_NOT_STICKY keeps the system from recreating the service with a null intent after
        // it has been killed.
        return START_NOT_STICKY;
    }
}
