/*
 * Runs the player screen for one playlist. It lists the tracks in a RecyclerView, binds to a
 * playback service and a cache service, and turns button taps, menu picks and row context actions
 * into service intents or direct service calls. The playlist field is the shared state: onCreate
 * either builds it from resource arrays or asks a playlist manager service, whose broadcasts
 * replace it, and it is handed to the playback service before playing. onStart binds both services
 * and registers local receivers, and onStop releases them. Playback broadcasts drive the seek bar,
 * times and title, while a background task keeps each row's cache status in line with the files on
 * storage.
 */
package com.mivorio.dev476632.app660591;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as the click listener for the transport buttons and mode indicators wired up in onCreate.
 * It also acts as the adapter's item-click and context-menu callback, so row taps arrive in
 * onItemClick and long presses in onCreateContextMenu.
 */
public class Audio185650 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    // Dialog IDs
    private static final int DIALOG_TRACK_INFO      = 2;
    /**
     * Both IDs go through the managed showDialog and removeDialog calls. DIALOG_GETTING_TRACK_INFO
     * shows a spinner while onPrepareDialog starts a metadata task; showTrackInfo later removes it
     * and shows DIALOG_TRACK_INFO with the gathered text.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Context menu groups
    private static final int CMENU_GROUP_RINGTONE        = 1;
    /**
     * Each context entry is added with one of these group IDs and with the row index as its item
     * ID. onContextItemSelected switches on the group to pick the action and reads the index back
     * from the item ID.
     */
    private static final int CMENU_GROUP_NOTIFICATION    = 2;
    private static final int CMENU_GROUP_ALARM           = 3;
    private static final int CMENU_GROUP_SHARE           = 4;
    private static final int CMENU_GROUP_GET_INFO        = 6;

    /**
     * These IDs are matched in the same getGroupId switch as the groups above, so their values
     * must not collide with those groups. Entries using them carry the row index as item ID in the
     * same way.
     */
    private static final int CMENU_CACHE_AND_PLAY       = 11;
    private static final int CMENU_ADD_TO_CACHE         = 12;
    private static final int CMENU_CANCEL_DOWNLOAD      = 13;
    private static final int CMENU_PLAY                 = 14;
    private static final int CMENU_PLAY_STREAMING       = 15;
    private static final int CMENU_PAUSE                = 16;
    private static final int CMENU_STOP                 = 17;
    private static final int CMENU_RESTART              = 18;
    private static final int CMENU_REMOVE_FROM_CACHE    = 19;

    // Shared preference keys
    private static final String PREFS_NAME              = "com.mivorio.dev476632.app660591.AudioActivity";
    /**
     * Modes are stored as the enum constant's name() and read back with valueOf. Renaming a
     * ShuffleMode or RepeatMode constant therefore makes an old stored value throw
     * IllegalArgumentException when it is read.
     */
    private static final String PREF_PLAYLIST_MODE      = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE        = "REPEAT_MODE";

    /**
     * Passed to loadPlaylist as the maximum age of a saved playlist, both on first creation and
     * when onRestart finds a SAVED status. onCreate passes 0 instead while a track info dialog is
     * shown or being restored.
     */
    static final long DEFAULT_PLAYLIST_UPDATE_MILLISECS = 86400000; // 24 hours

    // Ringtone management
    static private final int REQUEST_WRITE_SETTINGS             = 50;
    /**
     * The three storage codes serve both as permission request codes and as the kind of sound to
     * set. requestStoragePermission and onRequestPermissionsResult map them to RingtoneManager
     * types. REQUEST_WRITE_SETTINGS is the startActivityForResult code for the system
     * write-settings screen.
     */
    static private final int REQUEST_RINGTONE_STORAGE           = 1;
    static private final int REQUEST_NOTIFICATION_STORAGE       = 2;
    static private final int REQUEST_ALARM_STORAGE              = 3;

    // Activity state
    private static boolean sFirstLaunch = true;
    /**
     * Static, so every instance of this activity in the process shares one ad settings object,
     * which shouldShowAds queries.
     */
    private static MivorioActivity.AdSettings sAdSettings = new MivorioActivity.AdSettings();

    /**
     * Dominant color applied to the controls bar in onColorsResolved; it stays 0 when no color was
     * resolved.
     */
    private int backgroundColor;
    /**
     * Mirror of the text last put in the track title view, written by setTrackTitle even when the
     * view is missing. It survives recreation through the instance state. Comparisons with the
     * no_track string decide whether a title may be overwritten.
     */
    private String statusText;

    // Playback service and cache service
    private AudioService audioService;
    /**
     * Receivers are created and registered in onStart only while their field is null, and onStop
     * unregisters and nulls them, so each is registered at most once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from the cache service's onServiceConnected until its disconnect or onStop.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * LocalBroadcastManager obtained in onCreate; the receivers registered with it get only
     * broadcasts sent through it within this process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one sync task is kept. startCacheSync cancels the previous task before starting a
     * new one, and onStop cancels and clears it.
     */
    private PlaylistCacheSyncTask cacheSyncTask;

    // Track details
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog's scroll view. It is captured in
     * onSaveInstanceState and reapplied in onPrepareDialog, so a recreated dialog opens at the
     * same place; showTrackInfo resets it to 0 for a new track.
     */
    int trackInfoScrollY;
    /**
     * Text for each section of the track info dialog, filled by fillTrackInfo and read by
     * onPrepareDialog. A null or empty value hides that section's heading, divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while the progress dialog is up. It is saved as a
     * parcelable, and onCreate treats its presence like an open info dialog, so after recreation
     * onPrepareDialog can start the fetch again.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri that isDifferentFromLastBad compares against. A live stream with this uri skips the
     * remote lookup and shows empty metadata. It is kept across recreation under the LastBad7Html
     * key.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist is loaded, expanded and saved through the playlist manager service.
     * False when onCreate builds it directly from the resource arrays. It gates saving in onStop
     * and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the playback service are there. It is
     * consumed by refreshList or onServiceConnected, whichever finds both first.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity hands back a non-configuration instance, and reset in onPause.
     */
    private boolean retainingInstance;

    /*
     * UI elements
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item. While it is null, showRefreshSpinner
     * records refreshSpinnerPending instead of changing the action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Spinner request that arrived before the menu existed. onCreateOptionsMenu replays it, and
     * the flag survives recreation through the instance state.
     */
    private boolean refreshSpinnerPending;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be open. It is cleared by the dialog's button
     * or by cancelling, saved in the instance state, and checked by onPrepareDialog before it
     * fills the view.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. When the service already holds a matching non-empty playlist,
     * onServiceConnected replaces this with the service's instance, so index and state changes
     * made by either side are seen by both.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistUpdateTask playlistTask;
    /**
     * updateControls looks this up again on each call, and onStop nulls it, so paths that reach it
     * before the next updateControls see null and skip the bar.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Navigation index of this screen, read from AppNavigation in onCreate while still -1. It
     * supplies the fallback title for share messages.
     */
    int selectedIndex = -1;
    /**
     * Sound type and row index of a ringtone request that is waiting on a permission dialog or the
     * settings screen. The value -1 means none, and both are reset when the request completes or
     * is declined.
     */
    private int pendingRingtoneRequest = -1;
    private int pendingRingtoneIndex = -1;
    /**
     * Read from preferences in each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text instead of queueing
     * another toast.
     */
    private Toast toast = null;

    // Colors of the playback controls
    private int activeColor = 0xdfffffff;
    /**
     * Tint for enabled controls and for indicators whose mode is off. applyThemeColors replaces
     * both values with theme-derived colors.
     */
    private int inactiveColor = 0xdfffffff;

    /**
     * serviceBound is set in onServiceConnected. bindingPending covers the gap after bindService
     * so that onStart and playTrack don't bind twice, and onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindingPending = false;

    /*
     * Context menu handling
     */
    private boolean ringtoneEnabled = false;
    /**
     * These flags decide which sound and share entries onCreateContextMenu adds and whether
     * onContextItemSelected acts on them. The ringtone, notification and alarm flags start false.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Visibility that the blink runnable applies on its next tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so it posts to the main thread. Task callbacks
     * use it to change dialogs there.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Display rotation read in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent. It is played
     * once and then reset after the playlist and service are both ready.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Connection to the playback service. On connect it refreshes the controls, reconciles the
     * activity's playlist with the service's queue and carries out any pending auto-play.
     * audioService may still be null if the binder's reference yields null, which the checks below
     * allow for.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            AudioServiceBinder serviceBinder = (AudioServiceBinder) binder;
            audioService = (AudioService) serviceBinder.service.get();
            serviceBound = true;

            // Refresh first, so the seek bar and title reflect what the service is doing before
            // any playlist changes.
            updateControls();

            // A paused track of this playlist makes the current time blink, matching the Paused
            // case in AudioServiceReceiver.
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.State.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist serviceQueue = audioService.getPlaylist();
                // There are three cases. If the service holds a non-empty matching queue, that
                // queue is adopted and shown in the adapter. If it holds an empty or null queue,
                // ours is given to it. If it plays a different playlist, that playlist is left
                // untouched.
                if (serviceQueue != null && serviceQueue.size() != 0) {
                    if (playlist.isSamePlaylist(serviceQueue)) {
                        playlist = serviceQueue;
                        // The error count is reset and resume-on-prepare switched off whenever a
                        // queue is attached here, as in playTrack.
                        audioService.errorCount = 0;
                        audioService.setResumeOnPrepare(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceQueue);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setResumeOnPrepare(false);
                }
                // An explicit index from the intent wins over autoPlayPending. Both are cleared
                // after one play, so a later reconnect doesn't start the track again.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. On connect it points the service at the shared cache key,
     * asks for this activity's own cache file to be merged in, and then starts the cache sync
     * task.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            AudioServiceBinder serviceBinder = (AudioServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.service.get();
            cacheServiceBound = true;

            AudioCacheService cacheService = audioCacheService;
            String key = "audio_cache.dat";

            // The key is a non-empty literal, so this switching runs on each connection. When a
            // map is loaded under a different non-empty key, that map is registered and saved
            // under its old key before the switch; for example, with currentKey other.dat,
            // other.dat is saved first and audio_cache.dat then becomes current. With no current
            // key, or with no map, the key is set directly.
            if (key.length() > 0) {
                if (cacheService.cacheMap != null) {
                    if (!key.equals(cacheService.currentKey)) {
                        if (cacheService.currentKey == null || cacheService.currentKey.length() <= 0) {
                            cacheService.setCurrentKey(key, true);
                        } else {
                            AudioCacheService.registerMap(cacheService.currentKey, cacheService.cacheMap);
                            cacheService.saveCache(cacheService.currentKey);

                            cacheService.setCurrentKey(key, false);
                        }
                    }
                } else {
                    cacheService.setCurrentKey(key, false);
                }
            }

            AudioCacheService svc = audioCacheService;
            String filename = "Audio185650_cache.dat";
            // Skipped when the per-activity file is absent or is already the current key.
            // Otherwise AudioCacheLoader is started for that file with the merge-and-delete flag
            // set.
            if (filename.length() > 0 && !AudioCacheService.isNotFound(svc, filename)
                    && !filename.equals(svc.currentKey)) {
                // Merge the activity's own cache file into the shared one
                Intent mergeIntent = new Intent(svc, AudioCacheLoader.class);
                mergeIntent.putExtra("com.mivorio.dev476632.app660591.extra.FILENAME", filename);
                mergeIntent.putExtra("com.mivorio.dev476632.app660591.extra.MERGE_AND_DELETE", true);

                svc.startService(mergeIntent);
            }
            // Started here because the task needs the cache service; refreshList starts it again
            // when a playlist arrives.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // playlistTask is dropped together with the binding.
            playlistTask = null;
        }
    };

    // Toggles the current time display while playback is paused
    private Blinker blinkRunner = new Blinker(new Runnable() {
        // Each run flips the label: with blinkVisible true it shows the label, otherwise it hides
        // it, and then it inverts the flag, so successive ticks alternate. showCurrentTime stops
        // the Blinker and forces the label visible.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Seek bar poller. It reads the service position once and shows it. It posts itself on the
     * seek bar again after 1000 ms only while the service reports playing, so polling stops by
     * itself after a pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int position = audioService.getCurrentPosition();
            // A position of -1 means none. The bar receives -1, which ProgressBar clamps to its
            // minimum, and the label shows 0:00.
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                // Schedule another update to progress after 1s
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    /**
     * Swaps the refresh item's action view for an indeterminate ProgressBar. Before the menu
     * exists, the request is stored in refreshSpinnerPending and replayed by onCreateOptionsMenu.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            refreshSpinnerPending = false;
        } else {
            refreshSpinnerPending = true;
        }
    }

    /**
     * Restores the plain refresh icon and drops any stored spinner request.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshSpinnerPending = false;
    }

    /**
     * Rebuilds the playback controls from the service. With no service, or with another playlist
     * in the service, it shows defaults and returns before the seek listener is attached.
     * Otherwise it loads duration, position and title from the service, starts the poller while
     * playing, installs the seek listener and sets the play/pause buttons.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (this.audioService == null || !isCurrentPlaylistPlaying()) {
            // Use defaults for controls when not playing
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            showCurrentTime();

            // Rows are redrawn so that none keeps a playing mark.
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);
        if (this.audioService.isTrackLoaded()) {
            // Show information about the currently playing track
            seekBar.setMax(this.audioService.getDuration());

            // The title is replaced only when the view was dropped, nothing was shown yet, or the
            // placeholder is showing, so a title set by a broadcast isn't overwritten. playTrack
            // and onStop null the view.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(this.audioService.getNowPlayingText());
            }

            // Position and duration both use -1 for unknown, which is shown as 0:00.
            int pos = this.audioService.getCurrentPosition();
            String time;
            if (pos != -1) {
                seekBar.setProgress(pos);
                time = TimeFormatter.format(pos);
            } else {
                seekBar.setProgress(0);
                time = "0:00";
            }
            setCurrentTimeText(time);

            int max = this.audioService.getDuration();
            if (max == -1) {
                time = "0:00";
            } else {
                time = TimeFormatter.format(max);
            }
            setTotalTimeText(time);

            // Starts the one-second poller, which stops by itself once playback ends.
            if (this.audioService.isPlaying()) {
                // Update progress while we're playing
                seekBar.postDelayed(progressRunnable, 1000);
            }
        } else {
            // Track hasn't loaded, set seekbar position to 0
            seekBar.setProgress(0);
        }
        // Only user drags act. They seek the service when this playlist is the one it holds, and
        // the label follows the thumb either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    if (isCurrentPlaylistPlaying()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // The pause button appears only when the service is playing and holds this playlist; see
        // updatePlayPauseButtons.
        updatePlayPauseButtons(this.audioService.isPlaying());
    }

    // Brings the rows' cache and playback states up to date once both the playlist and the cache are there
    private void startCacheSync() {
        // Cancelling the old task keeps two tasks from changing cache statuses at once. activity
        // must be set before execute, because doInBackground reads every field through it.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new PlaylistCacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Saves through the playlist manager service. The playlist object goes through a static setter
     * rather than the intent, and the file name matches loadPlaylist and startPlaylistExpand, so
     * all three work on the same file.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev476632.app660591.Audio185650.PlaylistManager.action.SAVE",
                null, this, Audio185650_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev476632.app660591.PlaylistManager.extra.FILENAME",
                "Audio185650_playlist.json");
        Audio185650_PlaylistManager.setPlaylist(playlist);

        startService(intent);
    }

    /**
     * Stops the pause blink and leaves the time label visible.
     */
    void showCurrentTime() {
        if (blinkRunner != null && currentTimeView != null) {
            blinkRunner.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the share text for one track inside the listening_to string. A titled track gives its
     * title plus a bracketed list of whichever of album, artist and year are present, then the uri
     * for remote items; for example, title Song, album A, no artist and year 1999 give Song (A,
     * 1999). An untitled track gives its uri, and a null track gives an empty message inside the
     * same format.
     */
    private String describeTrack(AudioItem item) {
        String shareMsg = "";
        if (item == null) {
        } else if (item.title == null || item.title.length() <= 0) {
            if (item.uri != null && item.uri.length() > 0) {
                shareMsg = item.uri;
            }
        } else {
            shareMsg = item.title;
            String album = item.album;
            boolean hasAlbum = album != null && album.length() > 0;
            String artist = item.artist;
            boolean hasArtist = artist != null && artist.length() > 0;
            String year = item.year;
            boolean hasYear = year != null && year.length() > 0;
            if (hasAlbum || hasArtist || hasYear) {
                shareMsg += " (";
                if (hasAlbum) {
                    shareMsg += album;
                    if (hasArtist) {
                        shareMsg += ", ";
                        shareMsg += artist;
                    }
                    if (hasYear) {
                        shareMsg += ", ";
                        shareMsg += year;
                    }
                } else if (hasArtist) {
                    shareMsg += artist;
                    if (hasYear) {
                        shareMsg += ", ";
                        shareMsg += year;
                    }
                } else if (hasYear) {
                    shareMsg += year;
                }
                shareMsg += ")";
            }
            if (item.isRemote()) {
                if (shareMsg.length() > 0) {
                    shareMsg += " ";
                }
                shareMsg += item.uri;
            }
        }

        return getString(R.string.listening_to, shareMsg);
    }

    /**
     * Asks the playlist manager to load the saved file, sending maxAgeMillis as the maximum age
     * extra. PlaylistManagerReceiver handles the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * that comes back.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.mivorio.dev476632.app660591.Audio185650.PlaylistManager.action.LOAD",
                null, this, Audio185650_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev476632.app660591.PlaylistManager.extra.FILENAME",
                "Audio185650_playlist.json");
        intent.putExtra(
                "com.mivorio.dev476632.app660591.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the dialog text fields. Metadata that is non-null and not the same object as
     * TrackMetadata.empty() adds two things: the stream's song title below the track title after a
     * blank line, and a status block with online state, listener counts and bitrate. Artist, album
     * and year are cleared in every case, so those dialog sections stay hidden.
     */
    private void fillTrackInfo(AudioItem musicTrack, TrackMetadata metadata) {
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String newLine = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? musicTrack.title + newLine + newLine + metadata.getSongTitle()
                    : musicTrack.title;
            // A streamStatus of 0 reads as offline; any other value reads as online.
            trackInfoShoutcast = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + newLine
                    + getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners)
                    + newLine
                    + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                    + newLine
                    + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                    + newLine
                    + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = musicTrack.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = musicTrack.description;
    }

    /**
     * Called from the metadata task listener. The task and pending item are cleared at once, so a
     * later save of instance state doesn't restart the fetch. The dialog swap is posted to the
     * main handler so it runs on the main thread.
     */
    private void showTrackInfo(final AudioItem musicTrack, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(musicTrack, metadata);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isDifferentFromLastBad(musicTrack.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle button. SEQUENTIAL, and any unlisted mode through default, sets the plain
     * shuffle icon with the inactive color. SHUFFLE keeps the current icon and uses the active
     * color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton iv = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            Resources rMgr = this.getResources();
            int color;

            switch (mode) {
            default:
            case SEQUENTIAL:
                iv.setImageDrawable(rMgr
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = this.inactiveColor;
                break;

            case SHUFFLE:
                color = this.activeColor;
                break;
            }
            iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both the activity's playlist and the service's playlist, since
     * they may be different objects. It then updates the button, stores the mode and shows the
     * description if there is one.
     */
    private void applyShuffleMode(Playlist.ShuffleMode mode, String description) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffle = true;

                // So that both play in the same order, the service copies the activity's shuffle
                // order when its item count matches or when it has no items. For example, an order
                // of 10 for 10 service items is copied, while 12 service items make the service
                // shuffle on its own.
                if (playlist != null) {
                    Playlist ownPlaylist = playlist;
                    if (ownPlaylist != null && ownPlaylist.shuffleOrder != null) {
                        if (servicePlaylist.items == null
                                || servicePlaylist.items.size() == 0
                                || ownPlaylist.shuffleOrder.size() == servicePlaylist.items
                                        .size()) {
                            servicePlaylist.shuffleOrder = new ArrayList<>(
                                    ownPlaylist.shuffleOrder);
                            shuffle = false;
                        }
                    }
                }
                if (shuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPlayerPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            // commit writes the preference to disk synchronously on this thread.
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }

    /**
     * Shows the repeat state. OFF and unlisted modes use the repeat icon in the inactive color;
     * ONE_TRACK uses the repeat-one icon and ALL_TRACKS the repeat icon, both in the active color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            Resources rMgr = this.getResources();
            int color;

            switch (mode) {
            default:
            case OFF:
                iv.setImageDrawable(rMgr
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                color = this.inactiveColor;
                break;

            case ONE_TRACK:
                iv.setImageDrawable(rMgr
                        .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = this.activeColor;
                break;

            case ALL_TRACKS:
                iv.setImageDrawable(rMgr
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                int colorPrimary = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                iv.setColorFilter(colorPrimary);
                color = this.activeColor;
                break;
            }
            iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service and on the activity's playlist, refreshes the icon,
     * stores the mode and shows the description when it is non-empty. The options menu passes null
     * to skip the toast.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String description) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPlayerPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }

    /**
     * Confirmation dialog that uses one click listener for both buttons; the listener tells them
     * apart by the which argument. The cancel listener covers the back key and outside taps.
     */
    private void showConfirmDialog(String descriptionText,
            DialogInterface.OnClickListener buttonListener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(descriptionText);
        builder.setPositiveButton(buttonListener);
        builder.setNegativeButton(buttonListener);
        builder.setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Play and pause swap visibility: pause shows when playback is on and the service holds this
     * playlist, play shows otherwise. The button views are looked up lazily and kept.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean hidePlay = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (hidePlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (hidePlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns false without a cache service or file name. Otherwise it checks whether a file
     * exists at the path the cache service builds for the name.
     */
    private boolean cacheFileExists(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getCacheFilePath(filename)).exists();
    }

    /**
     * A null uri counts as not different, so callers treat it like the last bad uri.
     */
    private boolean isDifferentFromLastBad(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Runs or defers a sound change that needs storage write permission. The request is stored
     * first so the results can find it. If permission is missing, a rationale dialog or the system
     * prompt is shown, and onRequestPermissionsResult finishes the job using the stored index. If
     * permission is already granted, setAsRingtone runs now and the stored request is cleared.
     */
    private void requestStoragePermission(int type, int index) {
        pendingRingtoneRequest = type;
        pendingRingtoneIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The stored request type doubles as the permission request
                                    // code, so the switch in onRequestPermissionsResult selects
                                    // the sound kind from it.
                                    ActivityCompat.requestPermissions(Audio185650.this,
                                            new String[] {
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                            },
                                            pendingRingtoneRequest);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRingtoneRequest = -1;
                                    pendingRingtoneIndex = -1;
                                    break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneRequest = -1;
                                pendingRingtoneIndex = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    type);
            return;
        }
        // Unknown types fall through and only clear the stored request.
        switch (type) {
        case REQUEST_RINGTONE_STORAGE:
            setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
            break;

        case REQUEST_NOTIFICATION_STORAGE:
            setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case REQUEST_ALARM_STORAGE:
            setAsRingtone(index, RingtoneManager.TYPE_ALARM);
            break;

        default:
            break;
        }
        pendingRingtoneRequest = -1;
        pendingRingtoneIndex = -1;
    }

    // Hands the loaded playlist to the playback service, keeping its current track
    private void syncServicePlaylist(Playlist queue) {
        // Nothing is handed over without a service or a queue. When the service has no playlist,
        // the index search is skipped and the queue is given to it as is.
        if (audioService != null && queue != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.updateLastViewed();
                Playlist current = playlist;
                boolean samePlaylist = true;

                // When the activity's playlist is a different object from the service's, it counts
                // as the same only if name, id, update mode, folder, both modes, timestamp,
                // source, items and shuffle order all compare equal.
                if (current != svcPlaylist) {
                    if (current instanceof Playlist) {
                        Playlist other = current;
                        if (!PlaylistComparator.equal(svcPlaylist.name, other.name)
                                || !PlaylistComparator.equal(svcPlaylist.id, other.id)
                                || !PlaylistComparator.equal(svcPlaylist.updateMode, other.updateMode)
                                || !PlaylistComparator.equal(svcPlaylist.folder, other.folder)
                                || !PlaylistComparator.equal(svcPlaylist.shuffleMode, other.shuffleMode)
                                || !PlaylistComparator.equal(svcPlaylist.timestamp, other.timestamp)
                                || !PlaylistComparator.equal(svcPlaylist.repeatMode, other.repeatMode)
                                || !PlaylistComparator.equal(svcPlaylist.source, other.source)
                                || !PlaylistComparator.equal(svcPlaylist.items, other.items)
                                || !PlaylistComparator.equal(svcPlaylist.shuffleOrder, other.shuffleOrder)) {
                            samePlaylist = false;
                        }
                    } else {
                        samePlaylist = false;
                    }
                }
                // When the playlists differ, the queue must still be the same playlist as the
                // service's, or nothing is handed over. The service's current track is then found
                // in the queue: by the service's index if that still points at the playing item,
                // otherwise by equals, otherwise by uri ignoring case.
                if (!samePlaylist) {
                    if (!svcPlaylist.isSamePlaylist(queue)) {
                        return;
                    }
                    int queueIndex = svcPlaylist.getCurrentIndex();

                    if (queueIndex == -1
                            || !AudioItem.isSameTrack(svcPlaylist.getItem(queueIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem musicTrack = audioService.getCurrentItem();
                        queueIndex = -1;

                        if (musicTrack != null) {
                            // Compare instance of AudioItem
                            if (queue.items != null) {
                                for (int queueCount = queue.items.size(), idx = 0; idx < queueCount; idx++) {
                                    if (musicTrack.equals(queue.items.get(idx))) {
                                        queueIndex = idx;
                                        break;
                                    }
                                }
                            }
                            if (queueIndex == -1) {
                                // Compare Uri
                                String musicUri = musicTrack.uri;
                                // For example, a playing item with uri X.mp3 that equals no queue
                                // item but matches an item at index 4 whose uri is x.mp3 makes 4
                                // the queue's current index.
                                if (queue.items != null && musicUri != null) {
                                    for (int queueCount = queue.items.size(), idx = 0; idx < queueCount; idx++) {
                                        if (musicUri.equalsIgnoreCase(queue.items.get(idx).uri)) {
                                            queueIndex = idx;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index of -1 or out of range leaves the queue's own current index
                    // unchanged.
                    if (queue.isValidIndex(queueIndex)) {
                        queue.setCurrentIndex(queueIndex);
                    }
                }
                // The queue takes the service's state before it replaces the service's playlist.
                queue.state = audioService.getState();
            }
            // The queue replaces the service's playlist whenever the early return above wasn't
            // taken, and the error count is reset.
            audioService.setPlaylist(queue);
            audioService.errorCount = 0;
        }
    }

    /**
     * Null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message == null || message.length() == 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Asks before opening the system write-settings screen for this package. The result comes back
     * to onActivityResult under REQUEST_WRITE_SETTINGS, which continues with the storage step.
     * Declining or cancelling clears the stored request.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingRingtoneRequest = type;
        pendingRingtoneIndex = index;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(
                                    Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri
                                    .parse("package:com.mivorio.dev476632.app660591"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        }
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRingtoneRequest = -1;
                            pendingRingtoneIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneRequest = -1;
                        pendingRingtoneIndex = -1;
                    }
                });
    }

    /* The following code handles the seekbar and time display */
    private void setTotalTimeText(String time) {
        // The view is looked up once and kept; if it is missing, this does nothing.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Sets the control colors. An accent of -1 derives the active color from the toolbar theme's
     * text color, adjusted by ThemeUtils; if that theme is missing, the previous active color
     * stays. When the theme exists, the inactive color blends the toolbar text color with the
     * active color; otherwise it equals the active color.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                accentColor = ThemeUtils.adjustColor(ThemeUtils.getThemeTextColor(this, toolbarThemeId));
                this.activeColor = accentColor;
            }
        } else {
            this.activeColor = accentColor;
        }
        this.inactiveColor = this.activeColor;

        // Blend the toolbar color with the active color
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.inactiveColor = ThemeUtils.blendColors(ThemeUtils.getThemeTextColor(this, toolbarThemeId),
                    this.activeColor);
        }
        // The transport buttons, title and times get the active tint. The two mode indicators
        // start with the inactive tint until their update methods set per-mode colors.
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(this.activeColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(this.activeColor);
        }
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(this.activeColor);
        }
    }

    /**
     * Checks, in order, that storage is mounted, that there is a playlist and a valid row, that
     * the item isn't a live stream, and, for ringtones, that the device has telephony. Each
     * failure shows a long toast. On success, SetRingtoneService receives the item, the playlist
     * folder and the RingtoneManager type.
     */
    private void setAsRingtone(int index, int setType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem selectedItem = null;

                if (this.playlist.isValidIndex(index)) {
                    selectedItem = this.playlist.getItem(index);
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        String unableText = getString(
                                R.string.unable_to_set_live_stream, getSetTypeName(setType));

                        Toast.makeText(this, unableText,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && setType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra(
                            "com.mivorio.dev476632.app660591.SetRingtoneService.AUDIO_ITEM",
                            selectedItem);
                    intent.putExtra(
                            "com.mivorio.dev476632.app660591.SetRingtoneService.AUDIO_FOLDER",
                            this.playlist.folder);
                    intent.putExtra(
                            "com.mivorio.dev476632.app660591.SetRingtoneService.RINGTONE_TYPE",
                            setType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }
        // getSetTypeName throws for anything other than the three RingtoneManager types, so
        // setType must be one of them here and in the live-stream message above.
        String unableText = getString(
                R.string.unable_to_set_no_external_storage, getSetTypeName(setType));

        Toast.makeText(this, unableText, Toast.LENGTH_LONG).show();
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Plays a row. The index is set before the service gets the playlist, so playback starts on
     * that row. Beyond setting the index, nothing happens unless the adapter has an item at the
     * position and a service reference exists.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setResumeOnPrepare(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev476632.app660591.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the title view makes updateControls take the service's title for the new
            // track.
            trackTitleView = null;

            // When unbound, the same play intent is used to bind, and the control refresh waits
            // for onServiceConnected.
            if (!serviceBound) {
                bindingPending = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    private void setTrackTitle(String messageText) {
        statusText = messageText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(messageText);
        }
    }

    /**
     * Returns the label for a sound kind, and throws IllegalArgumentException for any other value.
     */
    private String getSetTypeName(int setType) {
        int resId;

        switch (setType) {
        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;

        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;

        default:
            throw new IllegalArgumentException("Invalid type: "
                    + String.valueOf(setType));
        }
        return getString(resId);
    }

    /**
     * Lower-cased activity name followed by _event, i.e. audio_event.
     */
    private static String getEventPrefix() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from resources through the playlist manager. An empty template with
     * this screen's name, id and current modes goes through the static setter. The intent carries
     * the IDs of the files, titles, descriptions and types arrays and asks for a save afterwards.
     * The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent(
                "com.mivorio.dev476632.app660591.Audio185650.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio185650_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Audio185650/playlist_1";
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = this.getClass().getName();
        Audio185650_PlaylistManager.setPlaylist(builder.build());

        intent.putExtra(
                "com.mivorio.dev476632.app660591.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio185650_track_files);
        intent.putExtra(
                "com.mivorio.dev476632.app660591.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio185650_track_titles);
        intent.putExtra(
                "com.mivorio.dev476632.app660591.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio185650_track_descriptions);
        intent.putExtra(
                "com.mivorio.dev476632.app660591.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio185650_track_types);
        intent.putExtra(
                "com.mivorio.dev476632.app660591.PlaylistManager.extra.FILENAME",
                "Audio185650_playlist.json");
        intent.putExtra(
                "com.mivorio.dev476632.app660591.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);
        showRefreshSpinner();
    }

    /**
     * Shows the current playlist. The adapter is created once and later just gets the new
     * playlist; then the saved scroll position is restored and a cache sync starts.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView
                    .getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        restoreListPosition();
        startCacheSync();

        if (playlist == null || audioService == null) {
            return;
        }

        // Auto-play runs only if the service is stopped, or paused on another playlist, so
        // playback of this playlist isn't restarted. For example, with the service paused on this
        // playlist and autoPlayTrackIndex 3, nothing plays, but the index is still reset and
        // autoPlayPending cleared.
        if (autoPlayTrackIndex >= 0) {
            boolean serviceQueueSame = playlist.isSamePlaylist(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !serviceQueueSame)) {
                playTrack(autoPlayTrackIndex);
            }
            autoPlayTrackIndex = -1;
        } else if (autoPlayPending) {
            boolean serviceQueueSame = playlist.isSamePlaylist(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !serviceQueueSame)) {
                playTrack(0);
            }
        } else {
            return;
        }

        autoPlayPending = false;
    }

    /**
     * Puts the bar and label back to zero when playback stops.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Private preference file for shuffle and repeat, shared by all instances of this screen.
     */
    private SharedPreferences getPlayerPrefs() {
        return this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Uses the saved mode first. Because getSavedRepeatMode supplies OFF for a missing key, the
     * playlist and service fallbacks apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Follows the same order as getRepeatMode, with SEQUENTIAL as both the stored default and the
     * final fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Schedules the first blink after the Blinker's interval. The running flag stops a second call
     * from posting the task again while it runs.
     */
    private void startBlinking() {
        if (blinkRunner != null) {
            Blinker blinker = blinkRunner;
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.task, blinker.interval);
                blinker.running = true;
            }
        }
    }

    /**
     * A stored name that matches no constant makes valueOf throw.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPlayerPrefs();
        Playlist.RepeatMode mode = null;

        if (prefs != null) {
            String modeName = prefs.getString(PREF_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name());

            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        return mode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPlayerPrefs();
        Playlist.ShuffleMode mode = null;

        if (prefs != null) {
            String modeName = prefs.getString(PREF_PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name());

            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * Uses the activity's own preferences file, which is separate from PREFS_NAME; a missing index
     * scrolls to the top.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, in the activity's own
     * preference file. It also records the playlist's state and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * True only when both exist and the service's playlist is the same playlist as the activity's.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API 23 there is no runtime check, so this returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as no
     * phone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null
                || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * -1 means no color. The dominant color tints the controls bar, and the accent goes to
     * applyThemeColors, where -1 falls back to the theme.
     */
    @Override
    protected final void onColorsResolved(int dominantColor, int accentColor) {
        if (dominantColor != -1) {
            this.backgroundColor = dominantColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(backgroundColor);
            }
        }
        applyThemeColors(accentColor);
    }

    /**
     * Builds the row menu with the row index as each item's ID. An invalid index or a missing
     * playlist leaves the menu empty. A null item still gets the sound and share entries, under a
     * generic header.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int triggerIndex) {
        if (this.playlist != null && playlist.isValidIndex(triggerIndex)) {
            AudioItem triggerItem = this.playlist.getItem(triggerIndex);
            if (triggerItem != null) {
                menu.setHeaderTitle(triggerItem.title);
                menu.add(CMENU_GROUP_GET_INFO, triggerIndex, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && hasTelephony()) {
                menu.add(CMENU_GROUP_RINGTONE, triggerIndex, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(CMENU_GROUP_NOTIFICATION, triggerIndex, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(CMENU_GROUP_ALARM, triggerIndex, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(CMENU_GROUP_SHARE, triggerIndex, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityName() {
        return "Audio";
    }

    /**
     * Negative positions are ignored; any other position starts that row.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventPrefix();
        getString(R.string.Audio185650_activity_title);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio185650_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return sAdSettings.isEnabled(this, "none");
    }

    @Override
    protected final void setActivityLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void setupAds() {
        super.setupAds();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Called on returning from the write-settings screen. If permission is now granted and a
     * request is stored, the storage step runs; otherwise the stored request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRingtoneRequest != -1 && pendingRingtoneIndex != -1) {
                    requestStoragePermission(pendingRingtoneRequest,
                            pendingRingtoneIndex);
                }
            } else {
                pendingRingtoneRequest = -1;
                pendingRingtoneIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons. Play gives the activity's playlist to the service
     * and starts its current row, or row 0 without a playlist. Pause and stop just send the
     * service's action.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(playlist);
                    this.audioService.errorCount = 0;

                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
                            this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev476632.app660591.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev476632.app660591.extra.PLAYER_TYPE",
                            0);
                    startService(intent);

                    getEventPrefix();
                    getString(R.string.Audio185650_activity_title);
                }

            } else if (id == R.id.pause) {
                // Pause playback
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this,
                            this.audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.stop) {
                // Stop playback
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only when it holds this playlist. Otherwise
                // the local index moves and the rows are redrawn, so the next play starts from
                // there.
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(this.audioService.getRewindAction(), null, this,
                            this.audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(this.audioService.getSkipAction(), null, this,
                            this.audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.Trigger.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode newMode;
                String description;
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    newMode = Playlist.ShuffleMode.SHUFFLE;
                    description = getString(R.string.audio_shuffle_is_on);
                } else {
                    newMode = Playlist.ShuffleMode.SEQUENTIAL;
                    description = getString(R.string.audio_shuffle_is_off);
                }
                applyShuffleMode(newMode, description);

            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast at each step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                case OFF:
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    applyRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Dispatches a context action. The item ID is the row index, and -1 or an unknown group goes
     * to the superclass. Every handled group returns true, even when its preconditions fail.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
        case CMENU_GROUP_GET_INFO:
            if (this.playlist != null) {
                AudioItem clickedItem = this.playlist.getItem(index);

                if (clickedItem != null) {
                    pendingTrackItem = clickedItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            break;

        case CMENU_GROUP_RINGTONE:
            if (this.ringtoneEnabled) {
                // The write-settings permission comes first; once it is granted, onActivityResult
                // continues with the storage step.
                if (canWriteSettings()) {
                    requestStoragePermission(REQUEST_RINGTONE_STORAGE, index);
                } else {
                    requestWriteSettingsPermission(REQUEST_RINGTONE_STORAGE,
                            index);
                }
            }
            break;

        case CMENU_GROUP_NOTIFICATION:
            if (this.notificationEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermission(REQUEST_NOTIFICATION_STORAGE, index);
                } else {
                    requestWriteSettingsPermission(REQUEST_NOTIFICATION_STORAGE,
                            index);
                }
            }
            break;

        case CMENU_GROUP_ALARM:
            if (this.alarmEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermission(REQUEST_ALARM_STORAGE, index);
                } else {
                    requestWriteSettingsPermission(REQUEST_ALARM_STORAGE, index);
                }
            }
            break;

        case CMENU_GROUP_SHARE:
            if (this.shareEnabled) {
                Intent intent = null;

                if (this.playlist != null) {
                    AudioItem clickedItem = this.playlist.getItem(index);
                    if (clickedItem != null) {
                        String shareMsg = describeTrack(clickedItem);
                        // describeTrack wraps its text in the listening_to format, so this
                        // fallback applies only when that result is empty.
                        if (shareMsg.length() == 0) {
                            shareMsg = getString(R.string.listening_to,
                                    AppNavigation.getTitle(this, selectedIndex));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareMsg);
                    } else {
                        Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                if (null != intent) {
                    startActivity(intent);
                }
            }
            break;

        case CMENU_CACHE_AND_PLAY:
            if (this.playlist != null) {
                AudioItem selectedItem = this.playlist.getItem(index);

                // Download, then play. Only cacheable items that aren't live streams qualify. A
                // play intent for this row is wrapped in a PendingIntent and passed to the
                // download, so playback can start when the download finishes.
                if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                    // Fresh request codes keep this PendingIntent and the load one below distinct;
                    // PendingIntents that differ only in their extras would otherwise match.
                    int requestCode = RequestCodes.next();
                    Playlist queue = this.playlist;
                    String title = selectedItem.title;
                    Intent playIntent = new Intent("com.mivorio.dev476632.app660591.audio.action.PLAY",
                            null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev476632.app660591.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.mivorio.dev476632.app660591.extra.PLAYER_TYPE", 0);
                    if (queue != null) {
                        playIntent.putExtra("com.mivorio.dev476632.app660591.extra.PLAYLIST_ID", queue.id);
                    }
                    playIntent.putExtra("com.mivorio.dev476632.app660591.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio185650_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev476632.app660591.extra.TITLE", title);
                    }
                    // A load intent for the same playlist file goes along as a second
                    // PendingIntent.
                    Intent loadIntent = Audio185650_PlaylistManager.createLoadIntent(this,
                            "Audio185650_playlist.json");
                    playIntent.putExtra("com.mivorio.dev476632.app660591.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                    PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (playPendingIntent != null) {
                        // A bound cache service downloads directly; otherwise the download is
                        // requested by intent, with the autoplay flag and the play intent
                        // attached.
                        if (audioCacheService != null) {
                            audioCacheService.download(selectedItem.uri, false, true, playPendingIntent);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.mivorio.dev476632.app660591.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev476632.app660591.extra.FROM_URI",
                                    selectedItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev476632.app660591.extra.AUTOPLAY",
                                    true);
                            downloadIntent.putExtra("com.mivorio.dev476632.app660591.extra.AUTOPLAY_INTENT",
                                    playPendingIntent);
                            startService(downloadIntent);
                        }

                        getEventPrefix();
                        getString(R.string.Audio185650_activity_title);
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;

        case CMENU_ADD_TO_CACHE:
            if (this.playlist != null) {
                AudioItem selectedItem = this.playlist.getItem(index);

                // Queues a download without autoplay, by direct call when the cache service is
                // bound and by intent otherwise.
                if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                    if (audioCacheService == null) {
                        Intent downloadIntent = new Intent(
                                "com.mivorio.dev476632.app660591.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(),
                                AudioCacheService.class);
                        downloadIntent
                                .putExtra(
                                        "com.mivorio.dev476632.app660591.extra.FROM_URI",
                                        selectedItem.uri);
                        downloadIntent
                                .putExtra(
                                        "com.mivorio.dev476632.app660591.extra.AUTOPLAY",
                                        false);

                        startService(downloadIntent);
                    } else {
                        audioCacheService
                                .queueDownload(selectedItem.uri);
                    }
                }
            }
            break;

        case CMENU_CANCEL_DOWNLOAD:
            if (this.playlist != null && audioCacheService != null) {
                AudioItem selectedItem = this.playlist.getItem(index);
                if (selectedItem != null) {
                    AudioCacheService service = audioCacheService;
                    String uriStr = selectedItem.uri;
                    // Cancelling applies only to QUEUED or DOWNLOADING entries. The cancel intent
                    // goes to FileDownloader with the uri, the current time and the current cache
                    // key.
                    if (service.cacheMap != null && uriStr != null && uriStr.length() > 0) {
                        CacheItem.Status status = service.cacheMap.getStatus(uriStr);
                        if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                            Intent cancelIntent = new Intent(
                                    "com.mivorio.dev476632.app660591.FileDownloader.action.CANCEL",
                                    null, service.getApplicationContext(), FileDownloader.class);
                            cancelIntent.putExtra("com.mivorio.dev476632.app660591.extra.FROM_URI", uriStr);
                            cancelIntent.putExtra("com.mivorio.dev476632.app660591.extra.TIMESTAMP",
                                    System.currentTimeMillis());
                            cancelIntent.putExtra("com.mivorio.dev476632.app660591.extra.AUDIO_CACHE_FILENAME",
                                    service.currentKey);
                            service.startService(cancelIntent);
                        }
                    }
                }
            }
            break;

        case CMENU_PLAY:
        case CMENU_PLAY_STREAMING:
            playTrack(index);

            getEventPrefix();
            getString(R.string.Audio185650_activity_title);
            break;

        case CMENU_PAUSE:
            // Pause and stop act only when the row is the current track of the playlist the
            // service holds.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(index)) {
                audioService.errorCount = 0;
                audioService.setResumeOnPrepare(false);

                Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null,
                        this, this.audioService.getClass());
                startService(pauseIntent);
            }
            break;

        case CMENU_STOP:
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(index)) {
                audioService.errorCount = 0;
                audioService.setResumeOnPrepare(false);

                Intent stopIntent = new Intent(this.audioService.getStopAction(), null,
                        this, this.audioService.getClass());
                startService(stopIntent);
            }
            break;

        case CMENU_RESTART:
            // For the current track of the playlist the service holds, restart makes the service
            // seek to 0 and also resets the cache service's saved position for the row. For other
            // rows only the saved position is reset. The rows are redrawn whenever anything
            // changed.
            if (audioService != null && playlist != null) {
                boolean changed = false;

                if (playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.errorCount = 0;
                    audioService.setResumeOnPrepare(false);
                    audioService.seekTo(0);

                    if (audioCacheService != null) {
                        audioCacheService.setPosition(
                                playlist.getUri(index), 0);
                    }
                    changed = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setPosition(
                            playlist.getUri(index), 0);
                    changed = true;
                }
                if (changed) {
                    RecyclerView.Adapter adapter = recyclerView
                            .getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

        case CMENU_REMOVE_FROM_CACHE:
            // Removes a row's cached copy, directly when the cache service is bound and through a
            // DELETE intent otherwise.
            if (this.playlist != null) {
                AudioItem selectedItem = this.playlist.getItem(index);

                if (selectedItem != null) {
                    if (audioCacheService == null) {
                        Intent deleteIntent = new Intent(
                                "com.mivorio.dev476632.app660591.AudioCache.action.DELETE",
                                null, getApplicationContext(),
                                AudioCacheService.class);
                        deleteIntent.putExtra(
                                "com.mivorio.dev476632.app660591.extra.FROM_URI",
                                selectedItem.uri);

                        startService(deleteIntent);
                    } else {
                        audioCacheService
                                .deleteItem(selectedItem.uri);
                    }
                }
            }
            break;

        default:
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the screen in order. It inflates the controls, wires the listeners and the list,
     * restores saved dialog and menu state, and reads the auto-play index. It then obtains the
     * playlist in one of three ways, and finally sets the volume stream, ads, rotation and colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setupToolbar(R.string.Audio185650_activity_title);

        // setInflatedId(NO_ID) lets the inflated controls keep the ID from their own layout; if
        // inflation returns null, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize lets the list skip a full relayout when row contents change.
        this.recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);

        if (selectedIndex == -1) {
            selectedIndex = AppNavigation.getCurrentIndex(this);
        }

        // An open or pending track info dialog makes the first load ask for age 0 instead of the
        // default.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinnerPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent has no AutoPlayTrack extra.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager service isn't running, an expandable playlist is loaded from its saved
        // file, and any other playlist is built here from four resource arrays. When the manager
        // is already running, the playlist is left to its broadcasts, and the spinner reappears if
        // it is expanding.
        if (!Audio185650_PlaylistManager.isRunning(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DEFAULT_PLAYLIST_UPDATE_MILLISECS : 0L);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = "Audio185650/playlist_1";
                builder.state = Playlist.Builder.State.LOADING;
                Resources resources = getResources();
                String[] files = resources.getStringArray(R.array.Audio185650_track_files);
                String[] titles = resources.getStringArray(R.array.Audio185650_track_titles);
                String[] descriptions = resources.getStringArray(R.array.Audio185650_track_descriptions);
                String[] types = resources.getStringArray(R.array.Audio185650_track_types);
                builder.items = null;
                builder.state = Playlist.Builder.State.LOADING;
                // The arrays must be non-null and of equal length. Otherwise items stays null but
                // the playlist is still marked complete; for example, 3 files with 2 titles give a
                // playlist with no items. An unknown type name makes valueOf throw.
                loadItems: {
                    if (files != null && titles != null && descriptions != null && types != null
                            && files.length == titles.length && files.length == descriptions.length
                            && files.length == types.length) {
                        builder.items = new ArrayList<>(files.length);
                        for (int idx = 0; idx < files.length; idx++) {
                            if (builder.state == Playlist.Builder.State.CANCELLED) {
                                break loadItems;
                            }
                            AudioItem.Type type = AudioItem.Type.valueOf(types[idx]);
                            AudioItem.Builder itemBuilder = new AudioItem.Builder();
                            itemBuilder.uri = files[idx];
                            itemBuilder.title = titles[idx];
                            itemBuilder.description = descriptions[idx];
                            itemBuilder.type = type;
                            builder.items.add(itemBuilder.build());
                        }
                    }
                    builder.timestamp = System.currentTimeMillis();
                    builder.state = Playlist.Builder.State.COMPLETE;
                }
                builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start the flags come from Playlist.isExpandable; on recreation they
                // were already restored from the bundle.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
            }
            if (Audio185650_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 means derive the active color from the theme.
        applyThemeColors(-1);
    }

    /**
     * Creates the two managed dialogs; their content is filled each time in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case DIALOG_TRACK_INFO: {
            LayoutInflater inflater = LayoutInflater.from(this);

            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.track_info_dialog_title);
            builder.setView(trackInfoView);
            // Closing by the button or by cancelling clears showingTrackInfo, so the dialog isn't
            // reopened after recreation.
            builder.setPositiveButton(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            });
            return builder.create();
        }

        case DIALOG_GETTING_TRACK_INFO: {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            // Cancelling the spinner cancels a running task and drops the pending item, so a
            // recreated activity won't fetch again.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;

                        pendingTrackItem = null;

                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            return dialog;
        }

        default:
            return super.onCreateDialog(id);
        }
    }

    /**
     * Share is shown as an action. The refresh item is kept only when needRefreshAction is set,
     * and a spinner request stored before the menu existed is replayed now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinnerPending) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createCommonOptionsMenu(inflater, menu);
    }

    /**
     * Cancels any metadata fetch and drops the service reference before the superclass tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh stores the list position before rebuilding, so refreshList can scroll back. The
     * repeat items need a playlist. The shuffle items apply the mode and still fall through to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.refresh:
            saveListPosition();
            startPlaylistExpand();

            getEventPrefix();
            getString(R.string.Audio185650_activity_title);

            handled = true;
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            } else {
                handled = false;
            }
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                applyRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            } else {
                handled = false;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            } else {
                handled = false;
            }
            break;

        // Share text prefers the service's now-playing text plus the uri of a remote current item.
        // With no loaded track it describes the playlist's current row. With neither, it uses the
        // screen title from navigation.
        case R.id.share: {
            String shareMsg = "";
            if (audioService != null
                    && audioService.isTrackLoaded()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0
                        && !title.equals(getString(R.string.no_track))) {
                    shareMsg = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (shareMsg.length() > 0) {
                        shareMsg += " ";
                    }
                    shareMsg += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                shareMsg = describeTrack(playlist.getCurrentItem());
            }
            if (shareMsg.length() == 0) {
                shareMsg = getString(
                        R.string.listening_to,
                        AppNavigation.getTitle(this, selectedIndex));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareMsg);
            startActivity(intent);

            handled = true;
            break;
        }

        case R.id.shuffle_mode_off:
            applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

        case R.id.stop:
            // Stop playback
            if (this.audioService != null) {
                Intent stopIntent = new Intent(this.audioService.getStopAction(),
                        null, this, this.audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
            break;

        default:
            handled = false;
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and playlist state each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Fills a managed dialog before each show. For track info, each section is shown with its text
     * or hidden entirely. For the progress dialog, it starts the fetch that fits the pending
     * track.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            TextView tv;
            View heading, line;

            // Skipped unless the dialog is meant to be open and its view exists.
            if (showingTrackInfo && trackInfoView != null) {
                tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // Scrolling is posted so it runs after the new text is laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem musicTrack = this.pendingTrackItem;

            // A live stream uses the remote task unless its uri matches lastBadHtml, in which case
            // empty metadata is shown at once. Other items keep the pending track and use either
            // an asset task or a uri task.
            if (musicTrack != null) {
                if (musicTrack.type.isLiveStream()) {
                    if (isDifferentFromLastBad(musicTrack.uri)) {
                        pendingTrackItem = musicTrack;

                        TrackInfoRemoteTask remoteTask = new TrackInfoRemoteTask(new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackMetadata metadata) {
                                showTrackInfo(musicTrack, metadata);
                            }
                        });
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[] { musicTrack.uri });
                        return;
                    }
                    showTrackInfo(musicTrack, TrackMetadata.empty());
                    return;
                }
                pendingTrackItem = musicTrack;
                TrackInfoTask.Listener metaCallback = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(TrackMetadata metadata) {
                        showTrackInfo(musicTrack, metadata);
                    }
                };
                // An asset track opens a file descriptor under the playlist folder, or under the
                // audio_folder string when there is no playlist. For example, folder music and uri
                // a.mp3 give music/a.mp3, while an empty folder uses the uri alone.
                if (musicTrack.isAsset()) {
                    TrackInfoAssetTask assetTask = new TrackInfoAssetTask(metaCallback);
                    trackInfoTask = assetTask;
                    try {
                        String trackPath = musicTrack.uri;
                        String audioFolder = playlist != null ? playlist.folder : getString(R.string.audio_folder);
                        String assetPath = audioFolder != null && !"".equals(audioFolder)
                                ? audioFolder + "/" + trackPath : trackPath;
                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();

                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    fillTrackInfo(musicTrack, null);
                                    trackInfoScrollY = 0;

                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }
                TrackInfoLoadTask loadTask = new TrackInfoLoadTask(metaCallback);
                trackInfoTask = loadTask;
                loadTask.execute(new String[] { musicTrack.uri });
                return;
            }
            // With no pending track, the spinner is removed on the next main-thread turn.
            if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Each time the menu opens, checks the radio items that match the current shuffle and repeat
     * modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);

        if (subMenuItem != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();

            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();

                MenuItem modeItem = subMenu
                        .findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        subMenuItem = menu.findItem(R.id.repeat_mode);

        if (subMenuItem != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;

                switch (mode) {
                case ONE_TRACK:
                    menuId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    menuId = R.id.repeat_mode_all;
                    break;

                default:
                    break;
                }
                MenuItem modeItem = subMenu.findItem(menuId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage permission request. On grant, the stored row gets the matching sound
     * type; on denial nothing happens. The stored request is cleared in every case, including
     * codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
        case REQUEST_RINGTONE_STORAGE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingRingtoneIndex,
                        RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case REQUEST_NOTIFICATION_STORAGE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingRingtoneIndex,
                        RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case REQUEST_ALARM_STORAGE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingRingtoneIndex,
                        RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions,
                    grantResults);
            break;
        }
        pendingRingtoneRequest = -1;
        pendingRingtoneIndex = -1;
    }

    /**
     * For expandable playlists, the manager's last status picks the action: EXPANDED rebuilds from
     * resources, SAVED reloads the file with the default age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistManagerStatus status = Audio185650_PlaylistManager.readStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                startPlaylistExpand();
                return;
            }
            if (status == PlaylistManagerStatus.SAVED) {
                loadPlaylist(DEFAULT_PLAYLIST_UPDATE_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that a configuration change is retaining state; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys here mirror those read in onCreate. The scroll offset is saved only while the
     * dialog is shown, taken from its live view; otherwise onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinnerPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service with a START intent unless it is bound or a bind is pending. It
     * binds the cache service on each start, registers the three local receivers if they aren't
     * yet registered, and refreshes the controls. onStop releases the bindings and receivers.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playbackMode = PodcastPreferences.getPlaybackMode(this);

        if (!this.serviceBound && !this.bindingPending) {
            this.bindingPending = true;

            Intent startIntent = new Intent("com.mivorio.dev476632.app660591.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.mivorio.dev476632.app660591.extra.PLAYER_TYPE",
                    0);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound unconditionally here because onStop unbinds it unconditionally; the two calls must
        // stay paired.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app660591.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev476632.app660591.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev476632.app660591.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev476632.app660591.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev476632.app660591.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app660591.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev476632.app660591.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app660591.Audio185650.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev476632.app660591.Audio185650.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev476632.app660591.Audio185650.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev476632.app660591.Audio185650.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev476632.app660591.Audio185650.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        updateControls();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved only when it is expandable and the manager isn't busy.
        if (this.playlistExpandable && !Audio185650_PlaylistManager.isBusy(this)) {
            // Save the current playlist so it can be reloaded when the activity restarts
            savePlaylist();
        }

        // The running sync task is cancelled before the cache service is unbound.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        unbindService(this.cacheServiceConnection);
        this.cacheServiceBound = false;

        // The audio binding is undone if it is bound or still pending, matching the guard in
        // onStart.
        if (this.serviceBound || this.bindingPending) {
            unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.bindingPending = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Cached views are dropped; updateControls and setTrackTitle look them up again after a
        // restart.
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev476632.app660591.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {
                "com.mivorio.dev476632.app660591.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's results. playlistSame is computed before the playlist is
     * replaced: it is false without a service or when the service holds a different playlist, and
     * true when the service holds none.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev476632.app660591.Audio185650.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Is the service playing the same playlist?
                boolean playlistSame = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    playlistSame = false;
                }

                // The stored modes override whatever modes the loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio185650_PlaylistManager.getPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // LOADED also saves at once, refreshes the controls, and restarts the blink
                    // for a paused track of this playlist.
                    savePlaylist();

                    // If the service held the old version of this playlist, it is given the new
                    // object.
                    if (playlistSame) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    // Update status of playback
                    updateControls();
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            // With no saved playlist, the playlist is built from resources instead.
            if ("com.mivorio.dev476632.app660591.Audio185650.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                startPlaylistExpand();
                return;
            }
            if ("com.mivorio.dev476632.app660591.Audio185650.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean playlistSame = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    playlistSame = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio185650_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();

                    if (playlistSame) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // The spinner from startPlaylistExpand is hidden even when no playlist came back.
                hideRefreshSpinner();
                return;
            }
            // Only ERROR reaches this block. A status of ERROR_EXPANDING hides the spinner, and an
            // unknown status name makes valueOf throw.
            if (!"com.mivorio.dev476632.app660591.Audio185650.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.mivorio.dev476632.app660591.Audio185650.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusExtra = intent
                        .getStringExtra("com.mivorio.dev476632.app660591.PlaylistManager.extra.STATUS");

                if (statusExtra != null) {
                    PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusExtra);
                    switch (status) {
                    case ERROR_EXPANDING:
                        hideRefreshSpinner();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies playback broadcasts to the controls. Each broadcast is ignored unless the service
     * holds the activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev476632.app660591.broadcast.STATE_CHANGED"
                    .equals(action)) {
                String latestState = intent
                        .getStringExtra("com.mivorio.dev476632.app660591.extra.STATE");
                intent.getIntExtra(
                        "com.mivorio.dev476632.app660591.extra.PLAYER_TYPE",
                        0);

                // valueOf throws for a null or unknown state name. Preparing shows the new title
                // and zeroes the time; Stopped resets the bar and buttons and blanks a real title.
                // Playing rebuilds the controls and starts polling, and Paused shows play and
                // starts blinking. Rows are redrawn after every state broadcast.
                switch (AudioService.State.valueOf(latestState)) {
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    showCurrentTime();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;

                case Stopped:
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    showCurrentTime();
                    if (statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;

                case Playing:
                    updateControls();
                    updatePlayPauseButtons(true);
                    showCurrentTime();
                    break;

                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;

                default:
                    break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev476632.app660591.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                // Position broadcasts move the bar and label unless the bar was dropped in onStop;
                // a missing extra reads as 0.
                if (seekBar != null) {
                    int position = intent
                            .getIntExtra(
                                    "com.mivorio.dev476632.app660591.extra.SEEK_POSITION",
                                    0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.mivorio.dev476632.app660591.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String playbackText = intent
                        .getStringExtra("com.mivorio.dev476632.app660591.extra.NOW_PLAYING_TEXT");
                // Empty text shows the placeholder. Non-empty text is blanked when the service is
                // stopped and a real title was showing.
                if (playbackText != null && playbackText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        playbackText = "";
                    }
                } else {
                    playbackText = getString(R.string.no_track);
                }
                setTrackTitle(playbackText);
                return;
            }
            // TRACK_CHANGED gets no handling; ERROR shows its message in the title when one is
            // present.
            if (!"com.mivorio.dev476632.app660591.broadcast.TRACK_CHANGED"
                    .equals(action)
                    && "com.mivorio.dev476632.app660591.broadcast.ERROR"
                    .equals(action)) {
                String errorMsg = intent
                        .getStringExtra("com.mivorio.dev476632.app660591.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    /*
     * Playlist cache status synchronization
     */
    final class PlaylistCacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set by startCacheSync before execute. The task reconciles each row's cache entry with
         * the file system and, when the playback service is present, with the player. It reads
         * activity fields on a worker thread and redraws the list on the main thread.
         */
        Audio185650 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;

            // Nothing is checked without a playlist or a cache service. A read-only mount still
            // counts as readable.
            if (activity.playlist != null && activity.audioCacheService != null) {
                String state = Environment.getExternalStorageState();
                boolean canReadCache = Environment.MEDIA_MOUNTED.equals(state)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                boolean validConnection = ConnectivityUtils.isConnected();

                if (activity.audioService != null) {
                    // The current track is the service's item when this playlist is the service's;
                    // otherwise AudioItem.empty() is compared.
                    boolean isPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentTrack;
                    if (isPlaylistPlaying) {
                        currentTrack = activity.audioService.getCurrentItem();
                    } else {
                        currentTrack = AudioItem.empty();
                    }
                    int cnt = activity.playlist.size();

                    for (int idx = 0; idx < cnt && !isCancelled(); idx++) {
                        AudioItem itemAtIdx = activity.playlist.getItem(idx);
                        if (null != itemAtIdx) {
                            String itemUri = itemAtIdx.uri;
                            boolean currentTrackPlaying;
                            // Rows match the current track by normalized uri, ignoring case; a
                            // null uri on either side never matches.
                            if (null != currentTrack
                                    && null != itemAtIdx.uri
                                    && null != currentTrack.uri) {
                                currentTrackPlaying = AudioItem.normalizeUri(itemAtIdx.uri)
                                        .equalsIgnoreCase(AudioItem.normalizeUri(currentTrack.uri));
                            } else {
                                currentTrackPlaying = false;
                            }
                            if (activity.audioCacheService.contains(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
                                // A cached entry whose file can't be read is marked uncached. A
                                // DOWNLOADED entry not yet marked cached becomes cached if its
                                // file exists; otherwise its status drops to NONE.
                                if (cacheItem.cached) {
                                    if (!(canReadCache && activity.cacheFileExists(cacheItem.filename))) {
                                        // The file disappeared
                                        activity.audioCacheService.setCached(itemUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (canReadCache && activity.cacheFileExists(cacheItem.filename)) {
                                        // The download finished, so mark the item as cached
                                        activity.audioCacheService.setCached(itemUri, true);
                                    } else {
                                        // The file disappeared
                                        activity.audioCacheService.setStatus(itemUri,
                                                CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                // With a connection, queued items are queued again in the service.
                                // A row marked playing or streaming that is no longer current
                                // becomes STOPPED.
                                if (validConnection && status == CacheItem.Status.QUEUED) {
                                    // With a valid connection, make sure the item is still queued
                                    if (itemAtIdx.isCacheable() && !itemAtIdx.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(itemAtIdx.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING
                                        || status == CacheItem.Status.STREAMING)
                                        && (!isPlaylistPlaying || !currentTrackPlaying)) {
                                    // No longer playing the item, so change status to stopped
                                    activity.audioCacheService.setStatus(itemUri,
                                            CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row takes the player's status: STREAMING or PLAYING
                            // while playing, PAUSED when paused. In any other player state the row
                            // is left as it is.
                            if (isPlaylistPlaying && currentTrackPlaying) {
                                // Make sure status of current song matches that of the player
                                CacheItem.Status playerStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playerStatus = CacheItem.Status.STREAMING;
                                    } else {
                                        playerStatus = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playerStatus = CacheItem.Status.PAUSED;
                                }
                                activity.audioCacheService.setStatus(itemUri, playerStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the playback service only the file checks run, and changed is set
                    // for each entry whose cached flag or status was corrected.
                    int cnt = activity.playlist.size();

                    for (int idx = 0; idx < cnt && !isCancelled(); idx++) {
                        AudioItem itemAtIdx = activity.playlist.getItem(idx);
                        if (null != itemAtIdx) {
                            String itemUri = itemAtIdx.uri;

                            if (activity.audioCacheService.contains(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
                                if (cacheItem.cached) {
                                    if (canReadCache && activity.cacheFileExists(cacheItem.filename)) {
                                        continue;
                                    }
                                    // The file disappeared
                                    activity.audioCacheService.setCached(itemUri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (canReadCache && activity.cacheFileExists(cacheItem.filename)) {
                                        activity.audioCacheService.setCached(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(itemUri,
                                                CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // Rows are redrawn only when the task wasn't cancelled and changed something.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
