/*
 * Plays one track at a time from a Playlist through a PlayerControls and reports each change as a
 * local broadcast. Commands arrive as start intents in onStartCommand, which routes them to play,
 * pause, stop, skip, rewind, URL playback or media-key handling. playCurrent releases the old
 * player, builds a new one and prepares it asynchronously; onPrepared, onCompletion and onError
 * then carry playback on. Playlists loaded elsewhere reach the service through the static running
 * field and are posted to the main-thread handler, where a play request waiting on
 * pendingPlaylistId and pendingTrackIndex is completed. Audio focus goes through AudioFocusHelper,
 * whose callbacks land in onFocusChange, and the empty protected hooks let a subclass react to
 * playback events.
 */
package com.mivorio.dev476632.app660591;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.KeyEvent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Plays the current track of its playlist and reports its state, the now-playing text, seek positions,
 * track changes and errors on the LocalBroadcastManager.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    /** The player's state; its names are sent in the STATE_CHANGED broadcast. */
    enum State { Stopped, Preparing, Playing, Paused }

    /**
     * requestFocus and abandonFocus call the helper only when this state differs from the one they
     * aim for, so a repeated request or abandon asks the system once.
     */
    enum FocusState { NO_FOCUS, FOCUSED }

    /**
     * Every action, extra and broadcast name below starts with this prefix, as do the default
     * play, pause, stop, skip and rewind actions.
     */
    private static final String PREFIX = "com.mivorio.dev476632.app660591.";
    private static final String ACTION_URL = PREFIX + "audio.action.URL";
    private static final String ACTION_PAUSE_IF_PLAYING = PREFIX + "audio.action.PAUSE_IF_PLAYING";
    private static final String ACTION_PLAY_IF_PAUSED = PREFIX + "audio.action.PLAY_IF_PAUSED";
    /**
     * Paired with EXTRA_KEY, which carries a key code as a decimal string that handleKey parses.
     */
    static final String ACTION_KEY = PREFIX + "audio.action.KEY";

    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    /**
     * Prefix of the playlist manager's broadcast actions; listenToPlaylistManager appends
     * "broadcast.ERROR" and "broadcast.PLAYLIST_NOT_LOADED" to it.
     */
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    /**
     * When true, a pause that arrives while stopped sends no state broadcast.
     */
    static final String EXTRA_IGNORE_PAUSE_IF_STOPPED = PREFIX + "extra.IGNORE_PAUSE_IF_STOPPED";
    static final String EXTRA_KEY = PREFIX + "extra.KEY";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    /**
     * Read from the playlist manager's ERROR broadcast; it holds a PlaylistManagerStatus name.
     */
    private static final String EXTRA_PLAYLIST_MANAGER_STATUS = PREFIX + "PlaylistManager.extra.STATUS";

    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 660591;
    /**
     * Window after the last headset click in which further clicks are still counted.
     */
    private static final long KEY_CLICK_DELAY_MILLISECS = 400L;
    /**
     * Volume used while another app holds focus with permission to duck.
     */
    private static final float DUCK_VOLUME = 0.2f;

    /** The running instance, which a reloaded playlist is handed to. */
    private static volatile AudioService running;

    /**
     * Null when no track is loaded; each playCurrent releases it and builds a new one.
     */
    PlayerControls player;
    /**
     * Assigned only in setPlaybackState, which also mirrors it into the playlist and broadcasts
     * it.
     */
    State playbackState = State.Stopped;
    FocusState focusState = FocusState.NO_FOCUS;
    AudioFocusHelper focusHelper;
    /** Consecutive errors; the screen resets it on each user action. */
    int errorCount;

    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Never null, since setNowPlayingText maps null to "", and getTitle returns it for the
     * notification and metadata.
     */
    private String nowPlayingText = "";
    /**
     * One-shot override from the play intent for the next track's now-playing text; it is cleared
     * once used or when play starts nothing.
     */
    private String title;
    /**
     * Echoed in every STATE_CHANGED broadcast; intents without the extra keep the previous value.
     */
    private int playerType;
    private boolean resumeOnPrepare;
    /**
     * Saved by stop from a prepared player and sought to on prepare when resumeOnPrepare is set;
     * reset to 0 when a different track starts or a track completes.
     */
    private int resumePosition;
    private boolean resumeOnFocusGain;
    private AudioFocusRequest audioFocusRequest;
    private Handler handler;
    private LocalBroadcastManager broadcastManager;
    private AudioIntentReceiver noisyReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Id and track of a play request waiting for its playlist to load; both are cleared together
     * when it loads or fails.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    /**
     * The delayed key action for headset clicks and the clicks counted so far; handleKey resets
     * both.
     */
    private AudioServiceRunnable pendingKey;
    private int keyClicks;

    @Override
    public void onCreate() {
        super.onCreate();
        // Player callbacks, delayed key actions and playlist deliveries all run on this
        // main-thread handler.
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        focusHelper = new AudioFocusHelper(this);
        noisyReceiver = new AudioIntentReceiver(this);
        registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                new NotificationChannel(CHANNEL_ID, getString(R.string.audio_notification_channel),
                        NotificationManager.IMPORTANCE_LOW));
        // Set last, so deliverPlaylist only reaches an instance whose handler already exists.
        running = this;
    }

    @Override
    public void onDestroy() {
        // Only this instance's own reference is cleared, so a newer instance that already set
        // running keeps it.
        if (running == this) {
            running = null;
        }
        // Drops pending key actions and posted playlist deliveries so none runs after the player
        // and receivers are gone.
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        abandonFocus();
        unregisterReceiver(noisyReceiver);
        stopListeningToPlaylistManager();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new AudioServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored, and an action matching none of the branches does nothing.
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(intent.getBooleanExtra(EXTRA_IGNORE_PAUSE_IF_STOPPED, false));
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getRewindAction().equals(action)) {
                rewind();
            } else if (ACTION_URL.equals(action)) {
                playUrl(intent);
            } else if (ACTION_PAUSE_IF_PLAYING.equals(action)) {
                pauseIfPlaying();
            } else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
                playIfPaused(intent);
            } else if (ACTION_KEY.equals(action)) {
                onKey(intent.getStringExtra(EXTRA_KEY));
            }
        }
        // The system won't restart the service with a null intent after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Overridable action names; onStartCommand compares each incoming action with these getters,
     * so a subclass can change them.
     */
    public String getPlayAction() { return PREFIX + "audio.action.PLAY"; }

    public String getPauseAction() { return PREFIX + "audio.action.PAUSE"; }

    public String getStopAction() { return PREFIX + "audio.action.STOP"; }

    public String getSkipAction() { return PREFIX + "audio.action.SKIP"; }

    public String getRewindAction() { return PREFIX + "audio.action.REWIND"; }

    /**
     * Empty hooks: resumed is called from startPlayer, paused from pause, completed from
     * onCompletion, error from handleError, source changed from playCurrent with the item's uri,
     * and metadata from onPrepared.
     */
    protected void onPlaybackResumed() { }

    protected void onPlaybackPaused() { }

    protected void onPlaybackCompleted() { }

    protected void onPlaybackError() { }

    protected void onSourceChanged(String mediaId) { }

    protected void onMetadata(String title, long duration) { }

    /** Hands a playlist that the playlist manager loaded to the running service (called on its worker thread). */
    static void onPlaylistLoaded(Playlist loaded) {
        deliverPlaylist(loaded);
    }

    static void onPlaylistExpanded(Playlist expanded) {
        deliverPlaylist(expanded);
    }

    private static void deliverPlaylist(Playlist loaded) {
        // Reads the volatile field once, so the service can't turn null between the check and the
        // post; posting moves the work onto the main thread. With no running service or a null
        // playlist, the playlist is dropped.
        AudioService service = running;
        if (service != null && loaded != null) {
            service.handler.post(() -> service.onPlaylistReady(loaded));
        }
    }

    private void onPlaylistReady(Playlist loaded) {
        // A playlist matching the waiting request is adopted and its requested track played. Any
        // other playlist is adopted only when none is held, so an unrelated load doesn't replace
        // the current one.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)) {
            int index = pendingTrackIndex;
            pendingPlaylistId = null;
            pendingTrackIndex = -1;
            stopListeningToPlaylistManager();
            setPlaylist(loaded);
            playTrack(index);
        } else if (playlist == null) {
            setPlaylist(loaded);
        }
    }

    /**
     * Plays the track at TRACK_INDEX. A playlist this service doesn't hold (PLAYLIST_ID) is loaded first
     * through PLAYLIST_LOAD_INTENT; the track that already plays goes on playing.
     */
    void play(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        title = intent.getStringExtra(EXTRA_TITLE);
        // -1 when absent; playTrack then falls back to the playlist's current index.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // Loads first only when both an id and a load intent are given and the id differs from the
        // held playlist's; otherwise it plays within the held playlist.
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            // The receiver is registered before the load intent is sent, so an error broadcast
            // sent during the load is caught.
            listenToPlaylistManager(intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX));
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled load intent is treated like a failed load, which drops the waiting
                // request and broadcasts an error.
                onPlaylistManagerError(PlaylistManagerStatus.ERROR_LOADING);
            }
            return;
        }
        playTrack(index);
    }

    private void playTrack(int index) {
        // With no playlist or an empty one nothing plays, and the title override is discarded so
        // it can't label a later track.
        if (playlist == null || playlist.size() == 0) {
            title = null;
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // An invalid index falls back to the current one, or to 0 when the playlist has none:
            // a current index of -1 gives max(-1, 0) = 0.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        // The same track, already loaded and not stopped, isn't restarted: a paused one resumes
        // and a playing or preparing one is left alone.
        if (player != null && playbackState != State.Stopped
                && AudioItem.isSameTrack(playlist.getItem(index), currentItem)) {
            if (playbackState == State.Paused) {
                resume();
            }
            title = null;
            return;
        }
        playlist.setCurrentIndex(index);
        playCurrent();
    }

    /** Prepares the playlist's current track: an asset under the playlist's folder, or a remote address. */
    private void playCurrent() {
        AudioItem item = playlist != null ? playlist.getCurrentItem() : null;
        // With nothing to play, stop also releases focus, leaves the foreground and stops the
        // service.
        if (item == null) {
            stop();
            return;
        }
        releasePlayer();
        // Only a different track clears the saved position, so stopping and playing the same track
        // can resume where it stopped.
        if (!AudioItem.isSameTrack(item, currentItem)) {
            resumePosition = 0;
        }
        currentItem = item;
        // Text order: the intent's title, then the item's title when not empty, then its uri.
        setNowPlayingText(title != null ? title : item.title != null && item.title.length() > 0 ? item.title : item.uri);
        title = null;
        onSourceChanged(item.uri);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        player = new PlayerControls(this, !item.type.isLiveStream());
        try {
            if (item.isAsset()) {
                // Asset path is folder + "/" + uri when the folder is set: folder "music" with uri
                // "a.mp3" opens "music/a.mp3"; a null or empty folder uses the uri alone.
                String folder = playlist.folder;
                try (AssetFileDescriptor afd = getAssets().openFd(
                        folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri)) {
                    player.setDataSource(afd);
                }
            } else {
                player.setDataSource(item.uri);
            }
            // Preparing is set before prepareAsync, so a pause during preparation turns it into
            // Paused and onPrepared then leaves the track unstarted.
            setPlaybackState(State.Preparing);
            player.prepareAsync();
        } catch (IOException e) {
            // A missing asset or a rejected data source goes through the same path as a player
            // error.
            handleError();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // A successful prepare ends a run of consecutive errors.
        errorCount = 0;
        onMetadata(getTitle(), player.getDuration());
        if (resumeOnPrepare && resumePosition > 0) {
            player.seekTo(resumePosition);
        }
        // A pause arrived while preparing; the track stays prepared but unstarted, and resume
        // starts it later.
        if (playbackState == State.Paused) {
            return;
        }
        setPlaybackState(State.Playing);
        // setNotificationText also puts the service in the foreground.
        setNotificationText(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    void startPlayer() {
        requestFocus();
        player.start();
        onPlaybackResumed();
    }

    /**
     * No player prepares the current track afresh, an unprepared one is marked Preparing so
     * onPrepared starts it, and a prepared one starts now.
     */
    private void resume() {
        if (player == null) {
            playCurrent();
        } else if (!player.isPrepared()) {
            setPlaybackState(State.Preparing);
        } else {
            setPlaybackState(State.Playing);
            setNotificationText(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
            startPlayer();
        }
    }

    /** Pauses; when nothing plays it tells the screen so again, unless told to ignore that. */
    void pause(boolean ignoreIfStopped) {
        if (playbackState == State.Playing) {
            player.pause();
            setPlaybackState(State.Paused);
            setNotificationText(getTitle());
            onPlaybackPaused();
        } else if (playbackState == State.Preparing) {
            // onPrepared sees Paused and doesn't start the track.
            setPlaybackState(State.Paused);
        } else if (playbackState == State.Stopped && !ignoreIfStopped) {
            // Sends Stopped again so a screen showing another state is corrected.
            setPlaybackState(State.Stopped);
        }
    }

    void pauseIfPlaying() {
        if (playbackState == State.Playing) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        // playerType is updated even when nothing is paused.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (playbackState == State.Paused) {
            resume();
        }
    }

    void stop() {
        if (player != null && player.isPrepared()) {
            // Only a prepared player has a meaningful position to save.
            resumePosition = player.getCurrentPosition();
        }
        releasePlayer();
        abandonFocus();
        setPlaybackState(State.Stopped);
        stopForeground(STOP_FOREGROUND_REMOVE);
        // Ends the started state; while clients stay bound the service lives on until they unbind.
        stopSelf();
    }

    /** Next track in play order. */
    void skip() {
        // next returns null when there is no further track, and then nothing changes.
        if (playlist != null && playlist.next(Playlist.Trigger.MANUAL) != null) {
            playCurrent();
        }
    }

    /** Previous track in play order; at the start the track begins again. */
    void rewind() {
        // When previous returns null the current track restarts from 0.
        if (playlist != null && playlist.previous() != null) {
            playCurrent();
        } else {
            seekTo(0);
        }
    }

    /** Plays the address in the intent's data on its own. */
    void playUrl(Intent intent) {
        String url = intent.getDataString();
        if (url == null) {
            return;
        }
        // Wraps the address in a one-item REMOTE playlist whose id and name are the address; it
        // replaces any held playlist.
        AudioItem.Builder item = new AudioItem.Builder();
        item.uri = url;
        item.title = intent.getStringExtra(EXTRA_TITLE);
        item.type = AudioItem.Type.REMOTE;
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = url;
        builder.name = url;
        builder.items = new ArrayList<>(Collections.singletonList(item.build()));
        setPlaylist(builder.build());
        playlist.setCurrentIndex(0);
        playCurrent();
    }

    void seekTo(int millis) {
        // Seeks only when the player supports SEEK_TO; otherwise the call does nothing.
        if (player != null && player.supports(PlayerControls.Command.SEEK_TO)) {
            player.seekTo(millis);
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        // The position after the seek, or -1 if the player was released meanwhile.
        intent.putExtra(EXTRA_SEEK_POSITION, getCurrentPosition());
        broadcast(intent);
    }

    /** Moves on as the repeat mode says: the same track, the next one, or (at the end) stop. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        onPlaybackCompleted();
        // The next track starts from the beginning.
        resumePosition = 0;
        if (playlist != null && playlist.next(Playlist.Trigger.COMPLETED) != null) {
            playCurrent();
        } else {
            stop();
            // stop saved the finished track's end position, which is cleared again so a later play
            // starts from 0.
            resumePosition = 0;
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        handleError();
        // Returning true marks the error as handled, so MediaPlayer doesn't also call
        // onCompletion.
        return true;
    }

    private void handleError() {
        // The service leaves the foreground but isn't stopped, and the error message names the
        // track from nowPlayingText.
        errorCount++;
        releasePlayer();
        abandonFocus();
        onPlaybackError();
        setPlaybackState(State.Stopped);
        stopForeground(STOP_FOREGROUND_REMOVE);
        broadcastError(getString(R.string.audio_error_playing, nowPlayingText));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    void setPlaybackState(State state) {
        playbackState = state;
        if (playlist != null) {
            playlist.state = state;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text != null ? text : "";
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Receivers' filters must list CATEGORY_DEFAULT to match, as the one in
        // listenToPlaylistManager does.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /** Shows the playback notification and keeps the service in the foreground. */
    void setNotificationText(String text) {
        // Each call replaces the notification with the same id rather than adding one.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .build());
    }

    String getTitle() {
        return nowPlayingText;
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
    }

    AudioFocusRequest getFocusRequest() {
        // Built once and cached, because abandoning focus needs the same request object that
        // requested it.
        if (audioFocusRequest == null) {
            audioFocusRequest = new AudioFocusRequest.Builder(getFocusGain()).setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(focusHelper).build();
        }
        return audioFocusRequest;
    }

    int getFocusGain() { return AudioManager.AUDIOFOCUS_GAIN; }

    /** The focus loss (sign dropped) after which playback resumes when focus comes back. */
    int getFocusLoss() { return -AudioManager.AUDIOFOCUS_LOSS_TRANSIENT; }

    void requestFocus() {
        // The state turns FOCUSED only when the helper reports that focus was granted.
        if (focusState != FocusState.FOCUSED && focusHelper != null && focusHelper.requestFocus(getFocusRequest())) {
            focusState = FocusState.FOCUSED;
        }
    }

    void abandonFocus() {
        if (focusState == FocusState.FOCUSED && focusHelper != null && focusHelper.abandonFocus(getFocusRequest())) {
            focusState = FocusState.NO_FOCUS;
        }
    }

    /** Gain: full volume, and play again after a short loss. Loss: duck when allowed, else pause. */
    void onFocusChange(int focusChange) {
        // Positive values are gains; zero and negative values are losses.
        if (focusChange > 0) {
            focusState = FocusState.FOCUSED;
            if (player != null) {
                player.setVolume(1f);
            }
            if (resumeOnFocusGain && playbackState == State.Paused) {
                resume();
            }
            resumeOnFocusGain = false;
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            if (player != null) {
                player.setVolume(DUCK_VOLUME);
            }
        } else {
            // Example: a transient loss (-2) while playing gives 2 == 2, so playback resumes on
            // gain; a permanent loss (-1) gives 1 and doesn't.
            resumeOnFocusGain = playbackState == State.Playing && -focusChange == getFocusLoss();
            // Only a permanent loss gives up the focus state; after a transient loss it stays
            // FOCUSED.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                focusState = FocusState.NO_FOCUS;
            }
            pauseIfPlaying();
        }
    }

    /** A media key (its key code); clicks of a headset's single button are counted first (one plays or pauses, two skip, three rewind). */
    private void onKey(String key) {
        // Each click cancels the pending action and reschedules it with the new count, so the
        // action runs 400 ms after the last click. Two quick clicks give NEXT, and three or more
        // give PREVIOUS.
        if (String.valueOf(KeyEvent.KEYCODE_HEADSETHOOK).equals(key)) {
            keyClicks++;
            if (pendingKey != null) {
                handler.removeCallbacks(pendingKey);
            }
            pendingKey = new AudioServiceRunnable(this, String.valueOf(keyClicks == 1 ? KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                    : keyClicks == 2 ? KeyEvent.KEYCODE_MEDIA_NEXT : KeyEvent.KEYCODE_MEDIA_PREVIOUS));
            handler.postDelayed(pendingKey, KEY_CLICK_DELAY_MILLISECS);
        } else if (key != null) {
            handleKey(key);
        }
    }

    void handleKey(String key) {
        keyClicks = 0;
        pendingKey = null;
        // The key must be a decimal number; anything else makes parseInt throw
        // NumberFormatException.
        switch (Integer.parseInt(key)) {
        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            if (playbackState == State.Playing) {
                pause(true);
            } else if (playbackState == State.Paused) {
                resume();
            } else {
                // Stopped or preparing: playTrack with the current index, which does nothing for a
                // track already preparing.
                playTrack(playlist != null ? playlist.getCurrentIndex() : -1);
            }
            break;
        // Play while playing or preparing does nothing.
        case KeyEvent.KEYCODE_MEDIA_PLAY:
            if (playbackState == State.Paused) {
                resume();
            } else if (playbackState == State.Stopped) {
                playTrack(playlist != null ? playlist.getCurrentIndex() : -1);
            }
            break;
        case KeyEvent.KEYCODE_MEDIA_PAUSE:
            pauseIfPlaying();
            break;
        case KeyEvent.KEYCODE_MEDIA_NEXT:
            skip();
            break;
        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            rewind();
            break;
        case KeyEvent.KEYCODE_MEDIA_STOP:
            stop();
            break;
        default:
            break;
        }
    }

    private void listenToPlaylistManager(String managerPrefix) {
        // Replaces any earlier receiver; with a null prefix nothing listens, and a failed load
        // leaves the request pending.
        stopListeningToPlaylistManager();
        if (managerPrefix != null) {
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.ERROR");
            filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
    }

    private void stopListeningToPlaylistManager() {
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
    }

    /** A playlist that couldn't be loaded or expanded drops the play that waited for it. */
    private void onPlaylistManagerError(PlaylistManagerStatus status) {
        // Only a waiting play request is dropped; with none pending the status is ignored.
        switch (PlaylistManagerStatusSwitch.CASES[status.ordinal()]) {
        case 2: // ERROR_LOADING
        case 3: // ERROR_EXPANDING
            if (pendingPlaylistId != null) {
                pendingPlaylistId = null;
                pendingTrackIndex = -1;
                stopListeningToPlaylistManager();
                broadcastError(getString(R.string.audio_error_playlist));
            }
            break;
        case 1: // ERROR_SAVING: the playlist itself is there
        default:
            break;
        }
    }

    final class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // PLAYLIST_NOT_LOADED counts as ERROR_LOADING; an ERROR broadcast gives its status
            // extra, and valueOf throws on a name the enum lacks.
            String status = intent.getAction().endsWith("broadcast.PLAYLIST_NOT_LOADED")
                    ? PlaylistManagerStatus.ERROR_LOADING.name() : intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_STATUS);
            if (status != null) {
                onPlaylistManagerError(PlaylistManagerStatus.valueOf(status));
            }
        }
    }

    State getState() {
        return playbackState;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Neither the player nor currentItem changes, so the playing track goes on until the next
     * playCurrent.
     */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    void setResumeOnPrepare(boolean resumeOnPrepare) {
        this.resumeOnPrepare = resumeOnPrepare;
    }

    /** Milliseconds, or -1 when no track is loaded. */
    int getCurrentPosition() {
        return player != null && player.isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** Milliseconds, or -1 when no track is loaded. */
    int getDuration() {
        return player != null && player.isPrepared() ? player.getDuration() : -1;
    }

    boolean isPlaying() {
        return playbackState == State.Playing;
    }

    boolean isPaused() {
        return playbackState == State.Paused;
    }

    boolean isStopped() {
        return playbackState == State.Stopped;
    }

    boolean isTrackLoaded() {
        return player != null && player.isPrepared();
    }

    /** Whether the current track comes from the network. */
    boolean isStreaming() {
        // Stopped always reports false, whatever the last item was.
        return playbackState != State.Stopped && currentItem != null && currentItem.isRemote();
    }

    String getNowPlayingText() {
        return nowPlayingText;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        // Without a playlist the mode is dropped, and the getters below report OFF and SEQUENTIAL.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
