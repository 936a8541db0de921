/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread. Each result goes out as a local broadcast. The in-memory playlist sits in a static field
 * shared by the static helpers and every instance. Load reads a file through PlaylistLoader,
 * builds a Playlist, stores it and notifies AudioService. Expand and save act on that stored
 * playlist, so a load or setPlaylist must come first. Each step's status is also committed to
 * SharedPreferences, so readStatus, isRunning, isBusy and isExpanding can query it from other
 * components, while cancellation arrives on the main thread through volatile fields.
 */
package com.mivorio.dev476632.app660591;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev476632.app660591.Playlist.PlaylistExpander;
import com.mivorio.dev476632.app660591.Playlist.PlaylistExpander.ExpanderState;
import com.mivorio.dev476632.app660591.Playlist.PlaylistLoader;
import com.mivorio.dev476632.app660591.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * a service to allow the playlist to be loaded, expanded and saved in the background 
 *
 */
public class Audio185650_PlaylistManager extends IntentService {

    /**
     * Declared before every ACTION_ and BROADCAST_ constant, because static fields initialise in
     * textual order and those constants concatenate it.
     */
    private static final String PREFIX = getActionPrefix();

    // extras use a prefix without the audio item id
    private static final String EXTRA_PREFIX = "com.mivorio.dev476632.app660591.PlaylistManager.";

    /**
     * Name of the private preferences file holding the persisted status under STATUS_KEY, shared
     * by writeStatus and readStatus.
     */
    private static final String PREFS_NAME = "com.mivorio.dev476632.app660591.Audio185650.PlaylistManager";

    private static final String STATUS_KEY = "STATUS";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000; the default max age when a load intent carries no
     * EXTRA_MAX_AGE_MILLISECS extra.
     */
    private static final long MILLISECS_PER_DAY = 86400000L;

    /**
     * Actions accepted by onHandleIntent and onStartCommand; ACTION_CANCEL takes effect only in
     * onStartCommand.
     */
    private static final String ACTION_LOAD = PREFIX
            + "action.LOAD";
 
    private static final String ACTION_CANCEL = PREFIX
            + "action.CANCEL";

    private static final String ACTION_EXPAND = PREFIX
            + "action.EXPAND";

    private static final String ACTION_SAVE = PREFIX
            + "action.SAVE";

    /**
     * Local broadcasts; every one carries CATEGORY_DEFAULT and, depending on the outcome, the
     * filename, playlist id or status name.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX
            + "broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX
            + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX
            + "broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX
            + "broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_ERROR = PREFIX
            + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX
            + "extra.FILENAME";

    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
            + "extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
            + "extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
            + "extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
            + "extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
            + "extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
            + "extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS = EXTRA_PREFIX
            + "extra.STATUS";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
            + "extra.PLAYLIST_ID";

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * broadcastError and the not-loaded broadcast send its name.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

    /**
     * Replaced by every load and save so onStartCommand and onDestroy can mark the running one
     * cancelled from another thread.
     */
    private volatile PlaylistLoader loader;

    private volatile PlaylistExpander expander;

    /**
     * Set only by a cancel request and checked before a load's result is accepted and before an
     * expansion starts.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate, so every broadcast method depends on onCreate having run.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Static so the playlist outlives the service instance; set by load, expand and setPlaylist,
     * read by expand, save and getPlaylist.
     */
    private static Playlist currentPlaylist;

    
    public Audio185650_PlaylistManager() {
        // The name is passed to IntentService for its worker thread.
        super("Audio185650_PlaylistManager");
    }

    /**
     * Passes a max age of 0, and loadPlaylist checks staleness only for a positive max age, so a
     * file loaded this way is never rejected as stale.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio185650_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads the playlist from the given file. Returns null if it is missing,
     * older than maxAgeMillisecs (when positive) or could not be loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Kept in the field rather than a local so a cancel arriving on the main thread can reach
        // this loader mid-load.
        this.loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // Age is measured from before the load starts, so a slow read does not make a file
                // look older.
                long start = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && (loader.state != LoaderState.FAILED)) {
                    // Example: with a one-day limit, a timestamp 90,000,000 ms before start gives
                    // age 90,000,000 > 86,400,000, so STALE and null is returned.
                    long age = start - loader.timestamp;

                    // A negative age, meaning a timestamp later than start, is treated as stale as
                    // well.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistManagerStatus.STALE);
                    } else {
                        playlist = new Playlist(loader, this);
                        setStatus(PlaylistManagerStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent stores it
                        // and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.state == LoaderState.FAILED) {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                }
            } catch(FileNotFoundException e) {
                setStatus(PlaylistManagerStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }    
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status was ever written. Enum valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistManagerStatus readStatus(ContextWrapper context) {
        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            status = PlaylistManagerStatus.valueOf(prefs.getString(STATUS_KEY, 
                    PlaylistManagerStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev476632.app660591.Audio185650.PlaylistManager.";
    }

    /**
     * Lets callers seed the playlist that later expand and save requests act on without loading a
     * file first.
     */
    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename, or no playlist, skips saving and reports ERROR_SAVING with
        // whatever filename was given.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistManagerStatus.SAVING);
            // Held in the field while saving; onDestroy leaves it alone while status is SAVING, so
            // the write is not interrupted.
            this.loader = new PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistManagerStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistManagerStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
                return;
            }
        } else {
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Stores the status in memory and in the shared preferences.
     */
    private void setStatus(PlaylistManagerStatus status) {
        this.status = status;
        // Keeps the in-memory and persisted copies in step; broadcastError reads the in-memory
        // one.
        writeStatus(STATUS_KEY, status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Tells listeners the file was written; sent only after the status is already SAVED.
        broadcastManager.sendBroadcast(intent);
    }

    private void writeStatus(String statusKey, PlaylistManagerStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {   
                editor.putString(statusKey, status.name());
                // commit writes synchronously, so the status is stored before the worker moves on
                // and other components calling readStatus see it.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts the current status as an error; filename and playlistId are optional.
     */
    private void broadcastError(final String filename, final String playlistId) {
        // Sends whatever status was last set, so every caller calls setStatus first; null
        // arguments are simply left out of the intent.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, so they report the last status written, not whether
     * the service is alive.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isRunning(ContextWrapper context) {
        PlaylistManagerStatus status = readStatus(context);
        // LOADING or EXPANDING counts as running.
        return status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isBusy(ContextWrapper context) {
        PlaylistManagerStatus status = readStatus(context);
        // SAVING or EXPANDING counts as busy, so a load alone is not busy.
        return status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING;
    }

    /* (non-Javadoc)
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any intent is handled, because each outcome is reported through this
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * cancels a running load (unless saving) and a running expansion
     */
    @Override
    public void onDestroy() {
        // A load is cancelled by setting the loader state directly; while saving, the loader is a
        // save in progress and is left to finish.
        if (status != PlaylistManagerStatus.SAVING) {
            if (loader != null && (loader.state == LoaderState.PENDING 
                    || loader.state == LoaderState.RUNNING)) {
                loader.state = LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.state == ExpanderState.PENDING 
                || expander.state == ExpanderState.RUNNING)) {
            // An expansion that is PENDING or RUNNING is cancelled whatever the status.
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so isRunning reports true
                // from this point.
                setStatus(PlaylistManagerStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means a one-day limit; createLoadIntent always passes 0, which
                // disables the check.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                        MILLISECS_PER_DAY);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Cancellation wins even if a playlist was built, so a late cancel discards the
                // result and reports CANCELLED_LOADING.
                if (cancelled 
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {    
                        Intent result = new Intent();
                        result.setAction(BROADCAST_PLAYLIST_LOADED);
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so receivers calling getPlaylist already see
                        // the new playlist.
                        currentPlaylist = playlist;
                        result.putExtra(EXTRA_FILENAME, filename);
                        result.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                        broadcastManager.sendBroadcast(result);
                    }
                } else {
                    // The status extra says why nothing was loaded, for example STALE, NOT_FOUND
                    // or ERROR_LOADING.
                    Intent result = new Intent();
                    result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    result.putExtra(EXTRA_STATUS, status.name());
                    result.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(result);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistManagerStatus.EXPANDING);

                // Expansion works on the stored playlist; with none stored it fails at once with
                // ERROR_EXPANDING.
                final Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand == null) {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = playlistToExpand.playlistId;
                // Each of the four extras must name a string-array resource; a missing one yields
                // 0, which is not a valid resource id, and getStringArray throws
                // Resources.NotFoundException.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty check, so with the flag set saving is tried and
                // savePlaylist reports ERROR_SAVING; an empty filename turns saving off.
                final boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist playlist = null;

                // A cancel received before this point stops the expansion before any resources are
                // read.
                if (cancelled) {
                    setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.playlistId);
                    return;
                } else if (playlistToExpand != null) {
                    Resources resources = this.getResources();
                    if (resources != null) {
                        // Stored in the field so onStartCommand and onDestroy can cancel it while
                        // tracks are being added.
                        expander = new PlaylistExpander(playlistToExpand.playlistId, playlistToExpand.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypeStrings = resources.getStringArray(trackTypesResId);

                            // Copies the stored playlist's metadata so the built playlist keeps
                            // the same folder, settings, source and extra.
                            expander.folder = playlistToExpand.folder;
                            expander.settings = playlistToExpand.settings;
                            expander.source = playlistToExpand.source;
                            expander.extra = playlistToExpand.extra;

                            // addTracks returns the expander, so build produces a new Playlist
                            // holding the added tracks.
                            playlist = expander
                                    .addTracks(files, titles, descriptions, trackTypeStrings)
                                    .build();
                        }
                    }
                }

                // Checked after building so a cancel during expansion discards the result instead
                // of replacing the stored playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistManagerStatus.EXPANDED);
                    
                    // AudioService is notified before the stored playlist is replaced and the
                    // broadcast goes out.
                    AudioService.onPlaylistExpanded(playlist);
                    
                    if (playlist != null) {    
                        Intent result = new Intent();
                        result.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaces the stored playlist so a later save or expand uses the expanded
                        // one.
                        currentPlaylist = playlist;
                        result.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                        broadcastManager.sendBroadcast(result);
                    }

                    // Status then moves from EXPANDED through SAVING to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                        return;
                    }
                } else {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves the stored playlist; savePlaylist sets SAVING again on valid input or
                // ERROR_SAVING otherwise.
                setStatus(PlaylistManagerStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Flags and loader state are set before stopSelf, so whatever the worker checks
                // next already shows the cancel.
                cancelled = true;
                if (loader != null) {
                    loader.state = LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued by the superclass and reaches onHandleIntent, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
