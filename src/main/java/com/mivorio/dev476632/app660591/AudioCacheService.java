/*
 * Keeps a capacity-limited map of audio items, each holding a source URI, local path, cached flag,
 * status and progress, and runs their downloads, loads and saves by starting separate services and
 * listening for the local broadcasts those services send back. Requests reach it through
 * onStartCommand actions or through direct calls on the service object returned by onBind.
 * download starts FileDownloader, loadCache starts AudioCacheLoader and startSave starts
 * AudioCacheSaver; the four inner receivers registered in onCreate apply their results to cacheMap
 * and rebroadcast them to the rest of the app. A static registry of maps by cache key connects
 * these flows: a map is registered before a save is started, and a loaded map is fetched from it
 * by key. Each download raises a counter that keeps a foreground progress notification up; when
 * the counter falls back to zero, the map is saved if it changed and the notification is removed.
 */
package com.mivorio.dev476632.app660591;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements PlaylistUpdateTask by passing every item state change through statusListener to
 * externalListener, when that listener is set.
 */
public class AudioCacheService extends Service implements PlaylistUpdateTask {
    /**
     * Prefixed to a cache key to build the boolean preference that marks the key as not found, so
     * key "a" is stored as "notfound_a" in the PREF_FILE preferences.
     */
    private static final String NOT_FOUND_PREFIX = "notfound_";
    private static final String PREF_FILE = "AudioCacheService";

    // Actions
    private final static String ACTION_LOAD_CACHE = "com.mivorio.dev476632.app660591.AudioCache.action.LOAD_CACHE";
    private final static String ACTION_SAVE_CACHE = "com.mivorio.dev476632.app660591.AudioCache.action.SAVE_CACHE";
    /**
     * onStartCommand accepts this action but does nothing with it.
     */
    private final static String ACTION_SET_ITEM = "com.mivorio.dev476632.app660591.AudioCache.action.SET_ITEM";
    private final static String ACTION_DELETE = "com.mivorio.dev476632.app660591.AudioCache.action.DELETE";
    private final static String ACTION_START = "com.mivorio.dev476632.app660591.AudioCache.action.START";
    private final static String ACTION_DOWNLOAD = "com.mivorio.dev476632.app660591.AudioCache.action.DOWNLOAD";

    // Broadcasts
    private static final String BROADCAST_FILE_CHANGED = "com.mivorio.dev476632.app660591.AudioCache.broadcast.STATUS_CHANGE";
    /**
     * All of these are sent through LocalBroadcastManager, so only receivers in the same process
     * get them, and each carries CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_DOWNLOADING = "com.mivorio.dev476632.app660591.AudioCache.broadcast.DOWNLOADING";
    private static final String BROADCAST_DOWNLOADED = "com.mivorio.dev476632.app660591.AudioCache.broadcast.DOWNLOADED";
    private static final String BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev476632.app660591.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String BROADCAST_CANCELLED = "com.mivorio.dev476632.app660591.AudioCache.broadcast.CANCELLED";
    private static final String BROADCAST_DELETED = "com.mivorio.dev476632.app660591.AudioCache.broadcast.DELETED";
    private static final String BROADCAST_LOADED = "com.mivorio.dev476632.app660591.AudioCache.broadcast.LOADED";
    private static final String BROADCAST_SAVED = "com.mivorio.dev476632.app660591.AudioCache.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev476632.app660591.AudioCache.broadcast.ERROR";

    // Extras
    private final static String EXTRA_FILENAME = "com.mivorio.dev476632.app660591.extra.FILENAME";
    /**
     * EXTRA_FROM_URI and EXTRA_TO_PATH are also read back from FileDownloader broadcasts, and
     * download writes the same key strings as literals, so the two forms must stay identical.
     */
    private final static String EXTRA_FROM_URI = "com.mivorio.dev476632.app660591.extra.FROM_URI";
    private final static String EXTRA_TO_PATH = "com.mivorio.dev476632.app660591.extra.TO_PATH";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev476632.app660591.extra.ERROR_MESSAGE";
    private final static String EXTRA_FILE = "com.mivorio.dev476632.app660591.extra.FILE";
    private final static String EXTRA_STATUS = "com.mivorio.dev476632.app660591.extra.STATUS";

    /**
     * Registry of maps by cache key, shared by every instance in the process and created lazily as
     * a ConcurrentHashMap by registerMap; getMap treats a null registry as empty.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;
    /**
     * Name of the cache that cacheMap belongs to; download stamps it onto each download so that
     * FileDownloaderReceiver can tell whether a result belongs to the current cache.
     */
    String currentKey = "";

    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs whose download is in flight; the receivers set it back to null once it becomes empty,
     * which is why isPending and the removal code check for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads holding the foreground notification: it rises once for each download
     * started, falls for each pending download that finishes, is cancelled or fails, and is
     * clamped at zero.
     */
    private int activeDownloads;
    /**
     * Time of the most recent item change; when it is later than lastSaveTime, the map holds
     * changes that have not been saved.
     */
    private long lastRequestTime;
    private long lastSaveTime;
    /**
     * Name of the cache a save is running for, so a second request for the same file is dropped;
     * the saver receiver clears it on success, cancellation or error.
     */
    private String savingFilename;
    /**
     * Name of the cache a load is running for, used the same way as savingFilename and cleared by
     * the loader receiver's outcomes.
     */
    private String loadingFilename;
    /**
     * When non-empty, names a load that waits for the current save to end; each saver outcome
     * starts it and then clears it.
     */
    private String queuedLoadFilename = "";

    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Optional second receiver of item state changes, called after the local STATUS_CHANGE
     * broadcast.
     */
    private PlaylistUpdateTask.Listener externalListener;

    static int getCacheCapacity() {
        // Save a maximum of 1024 items in the cache.
        return 1024;
    }

    /**
     * Handed to every map this service creates or adopts; it turns the map's delete result into a
     * DELETED broadcast or into an ERROR broadcast carrying the formatted message with the path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleteResult(String filename, String path, boolean success) {
            if (success) {
                broadcastDeleted(filename, path);
            } else {
                broadcastErrorFile(filename, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Created as the fields are set up, before onCreate runs; onCreate attaches statusListener,
     * and setCurrentKey may later replace it with a registered map.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getCacheCapacity(), deleteCallback);

    /**
     * Every item state change is counted as an unsaved change: it stamps lastRequestTime,
     * broadcasts STATUS_CHANGE with the status enum name and the item key, and then forwards the
     * change.
     */
    private Listener statusListener = new Listener() {
        @Override
        public void onItemStateChanged(String key, CacheItem.Status state) {
            lastRequestTime = System.currentTimeMillis();
            Intent statusIntent = new Intent();
            statusIntent.setAction(AudioCacheService.BROADCAST_FILE_CHANGED);
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            statusIntent.putExtra(EXTRA_STATUS, state.name());
            statusIntent.putExtra(EXTRA_FILE, key);
            localBroadcastManager.sendBroadcast(statusIntent);
            if (externalListener != null) {
                externalListener.onItemStateChanged(key, state);
            }
        }
    };

    /**
     * Raises the counter once per download; calling startForeground again with the same
     * notification id replaces the shown notification instead of adding a second one.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads += 1;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * The channel id "audio_cache" must match the one used in getNotificationBuilder. The channel
     * is low importance, hidden on the lock screen, and shows no badge, lights or vibration. It is
     * only created on API 26 and above, where channels exist.
     */
    private void ensureNotificationChannel() {
        String channelName = getString(R.string.audio_manager_notification_channel);
        int importance = NotificationManager.IMPORTANCE_LOW;

        NotificationChannel channel = new NotificationChannel("audio_cache", channelName, importance);
        channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
        channel.setShowBadge(false);
        channel.enableLights(false);
        channel.enableVibration(false);

        notificationManager.createNotificationChannel(channel);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returns null for a null or empty key, or while no map has been registered yet.
     */
    public static AudioCacheMap getMap(String key) {
        if (key == null || key.length() <= 0)
            return null;
        if (cacheMaps != null)
            return cacheMaps.get(key);
        else
            return null;
    }

    /**
     * Passing a null map removes the key's entry, so registerMap also serves to unregister; a null
     * or empty key is ignored.
     */
    public static void registerMap(String key, AudioCacheMap map) {
        if (key == null || key.length() <= 0)
            return;
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        }

        if (cacheMaps == null)
            return;
        if (map != null) {
            cacheMaps.put(key, map);
        } else {
            cacheMaps.remove(key);
        }
    }

    /**
     * Reads the flag written by markNotFound and defaults to false; key must not be null, because
     * its length is read before anything else.
     */
    static boolean isNotFound(Context context, String key) {
        boolean result = false;
        if (key.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean(NOT_FOUND_PREFIX + key, false);
            }
        }
        return result;
    }

    /**
     * The write goes through apply, so it is stored asynchronously; nothing in this service clears
     * the flag afterwards.
     */
    private static void markNotFound(Context context, String key) {
        if (key == null || key.length() <= 0)
            return;
        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean(NOT_FOUND_PREFIX + key, true);
                editor.apply();
            }
        }
    }

    /**
     * Only the filename travels in the intent; the map itself is placed in the static registry
     * under that filename before the saver starts. A request for the file that is already being
     * saved is dropped until a saver outcome clears savingFilename. The saver is started as a
     * foreground service.
     */
    private void startSave(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0)
            return;
        if (map == null)
            return;
        if (filename.equals(savingFilename))
            return;
        Intent saveIntent = new Intent(this, AudioCacheSaver.class);
        registerMap(filename, map);
        saveIntent.putExtra(EXTRA_FILENAME, filename);
        savingFilename = filename;
        ContextCompat.startForegroundService(this, saveIntent);
    }

    /**
     * Saves the current map under whatever filename is passed in, not necessarily under
     * currentKey.
     */
    final void saveCache(String filename) {
        startSave(filename, cacheMap);
    }

    /**
     * Saves under currentKey; when no key is set yet, startSave returns at once because the
     * filename is empty.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSave(currentKey, cacheMap);
        }
    }

    /**
     * For example, a change stamped at 5000 with the last save completed at 4000 gives true; once
     * a save completes at 6000 it gives false until the next state change.
     */
    private boolean hasUnsavedChanges() {
        return lastRequestTime > lastSaveTime;
    }

    /**
     * For a key with no registered map, an empty map is created, registered and used, and a load
     * is started; when that load reports back, the loader receiver calls this method again with
     * merge true. For a known map, this service's callbacks are attached, and if merge is set and
     * the map differs from the current one, the current map's items are merged into it with
     * mergeFrom before it replaces cacheMap.
     */
    final void setCurrentKey(String key, boolean merge) {
        AudioCacheMap newMap = getMap(key);
        if (newMap == null) {
            cacheMap = new AudioCacheMap(getCacheCapacity(), deleteCallback);
            cacheMap.statusListener = statusListener;
            registerMap(key, cacheMap);
            loadCache(key);
        } else {
            newMap.deleteCallback = deleteCallback;
            newMap.statusListener = statusListener;
            if (merge && cacheMap != null && newMap != cacheMap) {
                newMap.mergeFrom(cacheMap);
            }
            cacheMap = newMap;
        }
        currentKey = key;
    }

    /**
     * Returns true when the URI is already downloading, is already cached with its file present,
     * or a new download was started. It returns false with no map, an empty URI or no connection.
     * The pending check comes first, so a repeated request returns true even while offline.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        if (isPending(fromUri)) {
            // download already in progress
            return true;
        }
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0)
            return false;
        // A cached flag alone is not enough: if the recorded file is missing, the code falls
        // through and downloads the file again.
        if (!overwrite && cacheMap.isCached(fromUri)) {
            String toPath = cacheMap.getPath(fromUri);
            File file = new File(toPath);
            if (file.exists()) {
                cacheMap.setState(fromUri, CacheItem.Status.READY);
                broadcastAlreadyInCache(fromUri, toPath);
                return true;
            }
        }
        if (!ConnectivityUtils.isConnected()) {
            return false;
        }
        // Put in queued state
        cacheMap.setState(fromUri, CacheItem.Status.QUEUED);
        File dirFile = new File(cacheMap.getDirectory());
        // Creates any missing directories so the downloader can write into the cache directory.
        dirFile.mkdirs();
        String toPath = cacheMap.createFileName(fromUri);
        cacheMap.setPath(fromUri, toPath);
        Intent downloadIntent = new Intent(this, FileDownloader.class);
        // These key strings equal EXTRA_FROM_URI and EXTRA_TO_PATH, which FileDownloaderReceiver
        // reads back from the downloader's broadcasts.
        downloadIntent.putExtra("com.mivorio.dev476632.app660591.extra.FROM_URI", fromUri);
        downloadIntent.putExtra("com.mivorio.dev476632.app660591.extra.TO_PATH", cacheMap.getPath(fromUri));
        // The downloader is asked for audio, and text/html is listed as unacceptable below.
        downloadIntent.putExtra("com.mivorio.dev476632.app660591.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.mivorio.dev476632.app660591.extra.AUTOPLAY", autoPlay);
        // Carries the cache key the download was started for; if currentKey changes before the
        // download ends, FileDownloaderReceiver hands the result to AudioCacheUpdater instead of
        // the current map.
        downloadIntent.putExtra("com.mivorio.dev476632.app660591.extra.AUDIO_CACHE_FILENAME", currentKey);
        downloadIntent.putExtra("com.mivorio.dev476632.app660591.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoPlayIntent != null) {
            downloadIntent.putExtra("com.mivorio.dev476632.app660591.extra.AUTOPLAY_INTENT", autoPlayIntent);
        }
        downloadIntent.putExtra("com.mivorio.dev476632.app660591.extra.OVERWRITE", overwrite);
        ArrayList<String> unacceptable = new ArrayList<String>();
        unacceptable.add("text/html");
        downloadIntent.putStringArrayListExtra("com.mivorio.dev476632.app660591.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
        // The notification builder is shared, and PROGRESS updates put a file name into it, so the
        // text is reset to empty for each new download.
        startForegroundNotification(getNotificationBuilder()
                .setContentText("")
                .build());
        startService(downloadIntent);
        // Recorded as pending only after the downloader service has been started.
        addPendingDownload(fromUri);
        return true;
    }

    /**
     * A repeat request for the file already loading is dropped until a loader outcome clears
     * loadingFilename. Starting the queued load here also clears queuedLoadFilename, so the saver
     * receiver won't start it a second time.
     */
    final void loadCache(String filename) {
        if (filename == null || filename.length() <= 0)
            return;
        if (filename.equals(loadingFilename))
            return;
        Intent loadIntent = new Intent(this, AudioCacheLoader.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadingFilename = filename;
        startService(loadIntent);
        if (filename.equals(queuedLoadFilename)) {
            queuedLoadFilename = "";
        }
    }

    /**
     * This and the accessors below delegate to the current map and return neutral values, an empty
     * item, false or an empty string, once onDestroy has set cacheMap to null.
     */
    public final CacheItem getCacheItem(String fromUri) {
        if (cacheMap != null)
            return cacheMap.getItem(fromUri);
        else
            return CacheItem.empty();
    }

    public final boolean contains(String fromUri) {
        if (cacheMap != null)
            return cacheMap.contains(fromUri);
        else
            return false;
    }

    public final boolean isItemCached(String fromUri) {
        if (cacheMap != null)
            return cacheMap.isCached(fromUri);
        else
            return false;
    }

    public final String getItemPath(String fromUri) {
        if (cacheMap != null)
            return cacheMap.getPath(fromUri);
        else
            return "";
    }

    public final String getItemFileName(String fromUri) {
        if (cacheMap != null)
            return cacheMap.getFileName(fromUri);
        else
            return "";
    }

    /**
     * This and the setters below do nothing when there is no current map.
     */
    public final void setStatus(String fromUri, CacheItem.Status state) {
        if (cacheMap != null) {
            cacheMap.setState(fromUri, state);
        }
    }

    public final void setPosition(String fromUri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    public final void setItemProgressState(String fromUri, int progress, CacheItem.Status state) {
        if (cacheMap != null) {
            cacheMap.setProgressState(fromUri, progress, state);
        }
    }

    public final void setCached(String fromUri, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setFlag(fromUri, flag);
        }
    }

    /**
     * Returns true for any cached key, even when the path is empty or the asynchronous delete
     * later fails; that outcome is reported only by a DELETED or ERROR broadcast. If the file is
     * already gone, the item is reset at once and nothing is broadcast. A key that isn't cached
     * returns false.
     */
    public final boolean deleteItem(final String key) {
        boolean success = false;
        if (cacheMap == null || key == null || key.length() <= 0)
            return false;
        if (cacheMap.isCached(key)) {
            final String path = cacheMap.getPath(key);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // The callback runs after the background delete and reads the cacheMap field
                    // at that moment, so it acts on whichever map is current then.
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.Callback() {
                        @Override
                        public void onComplete(boolean success) {
                            if (success) {
                                cacheMap.setFlag(key, false);
                                cacheMap.setState(key, CacheItem.Status.READY);
                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorFile(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    deleteTask.execute(path);
                } else {
                    cacheMap.setFlag(key, false);
                    cacheMap.setState(key, CacheItem.Status.READY);
                }
            }
            success = true;
        }
        return success;
    }

    /**
     * Same as download without overwrite or autoplay, so an item that is already cached is not
     * fetched again.
     */
    public final boolean queueDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    public final String getCacheDirectory() {
        if (cacheMap != null)
            return cacheMap.getDirectory();
        else
            return "";
    }

    /**
     * Joins the given name to the current map's cache directory.
     */
    public final String getCacheFilePath(String filename) {
        return new File(getCacheDirectory(), filename).getPath();
    }

    /**
     * Built once and reused, so text and progress set by an earlier call remain until a caller
     * sets them again; the channel id matches ensureNotificationChannel.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    final boolean isPending(String fromUri) {
        return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
    }

    /**
     * ArraySet ignores duplicates, so the DOWNLOADING broadcast can add a URI that download has
     * already added.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * These helpers all send local broadcasts with CATEGORY_DEFAULT, the action given by their
     * name and the identifying extras of the item or cache file.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastCancelled(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastAlreadyInCache(String fromURI, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromURI);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DELETED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends an empty EXTRA_FILE and no message, for failures that aren't tied to a particular
     * item.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastErrorFile(String filename, String message) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastIntent.putExtra(EXTRA_FILE, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Handles the four loader outcomes, matched by action string. A LOADED result with
     * MERGE_AND_DELETE means another cache file was loaded so it could be merged in. A plain
     * LOADED result is used only when it is for currentKey.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev476632.app660591.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.mivorio.dev476632.app660591.extra.MERGE_AND_DELETE", false)) {
                        boolean success = false;
                        // Skipped when the loaded file is the current cache itself, so a cache is
                        // never merged into its own map or deleted.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentKey)) {
                            AudioCacheMap newMap = getMap(filename);
                            if (newMap != null) {
                                if (newMap != null) {
                                    newMap.deleteCallback = deleteCallback;
                                    newMap.statusListener = statusListener;
                                    if (newMap != cacheMap && cacheMap != null) {
                                        newMap.mergeFrom(cacheMap);
                                    }
                                    // The loaded map becomes current after the old current map's
                                    // items are merged into it, and it is registered under
                                    // currentKey so that later saves of the current cache write
                                    // the merged result.
                                    cacheMap = newMap;
                                    registerMap(currentKey, cacheMap);
                                }
                                // Delete the merged cache file.
                                File cacheFile = getFileStreamPath(filename);
                                final String path = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.Callback() {
                                        @Override
                                        public void onComplete(boolean deleted) {
                                            if (!deleted) {
                                                broadcastErrorFile(path, getString(R.string.unable_to_delete_file, path));
                                            }
                                        }
                                    });
                                    deleteTask.execute(path);
                                }
                                // After merging, the source key is marked not found and dropped
                                // from the registry, so isNotFound reports true for it and getMap
                                // returns null.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0) {
                                    if (cacheMaps != null)
                                        cacheMaps.remove(filename);
                                }
                                success = true;
                            }
                        }
                        if (success) {
                            // Stamped so the merged map counts as unsaved and the next
                            // saveIfChanged writes it.
                            lastRequestTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentKey)) {
                        // Picks up the map the loader registered under this key and merges into it
                        // the items added to the interim map while the load ran.
                        AudioCacheService.this.setCurrentKey(filename, true);
                        if (filename.equals(queuedLoadFilename)) {
                            queuedLoadFilename = "";
                        }
                        lastRequestTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev476632.app660591.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.mivorio.dev476632.app660591.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When merging a cache fails because the file is missing, the key is only marked
                // not found and no error is broadcast.
                if (intent.getBooleanExtra("com.mivorio.dev476632.app660591.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev476632.app660591.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Loader errors during a merge are not reported; only an error for the load in
                // progress is broadcast.
                if (!intent.getBooleanExtra("com.mivorio.dev476632.app660591.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which this service starts to record downloads that
     * finished for a cache other than the current one. The KEY extra holds the source URI.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev476632.app660591.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev476632.app660591.extra.KEY");
                if (key != null && key.length() > 0) {
                    String toPath = intent.getStringExtra("com.mivorio.dev476632.app660591.extra.PATH");
                    // When autoplay was requested, its PendingIntent is fired now that the
                    // download is recorded; an intent that was cancelled is skipped without error.
                    if (intent.getBooleanExtra("com.mivorio.dev476632.app660591.extra.AUTOPLAY", false)) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev476632.app660591.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // Only a URI still in pendingDownloads lowers activeDownloads. DOWNLOADED is
                    // broadcast either way, so listeners hear about downloads this instance never
                    // tracked.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, toPath);
                        activeDownloads -= 1;
                        // When the last tracked download ends, the map is saved if it changed, and
                        // stopForeground(true) also removes the progress notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, toPath);
                    }
                }
            } else if ("com.mivorio.dev476632.app660591.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update only releases the pending entry and the counter, and sends no
                // broadcast.
                String key = intent.getStringExtra("com.mivorio.dev476632.app660591.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev476632.app660591.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // An update error is handled like a cancellation: the pending entry and the
                // counter are released and nothing is broadcast.
                String key = intent.getStringExtra("com.mivorio.dev476632.app660591.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Saver results are accepted only for the file in savingFilename. On success, cancellation or
     * error, the guard is cleared and any queued load starts, so a load requested during a save
     * waits until the save has ended either way.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev476632.app660591.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    // Stamped when the save completes, so hasUnsavedChanges stays false until a
                    // state change happens after this moment.
                    lastSaveTime = System.currentTimeMillis();
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    savingFilename = "";
                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        loadCache(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            } else if ("com.mivorio.dev476632.app660591.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        loadCache(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            } else if ("com.mivorio.dev476632.app660591.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        loadCache(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader events. currentDownload is true when the download's cache key equals
     * currentKey; any other event is applied only if the current map already holds the URI. The
     * action checks are separate ifs, but an intent carries one action, so at most one branch
     * runs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean currentDownload = false;
            String cacheKey = intent.getStringExtra("com.mivorio.dev476632.app660591.extra.AUDIO_CACHE_FILENAME");
            if (cacheKey != null && cacheKey.equals(currentKey)) {
                currentDownload = true;
            }
            if ("com.mivorio.dev476632.app660591.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (!currentDownload && !cacheMap.contains(fromUri)) {
                        return;
                    }
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    // Marking the URI pending here also tracks downloads that this instance learns
                    // about only from the downloader's broadcast.
                    cacheMap.setState(fromUri, CacheItem.Status.DOWNLOADING);
                    addPendingDownload(fromUri);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(AudioCacheService.BROADCAST_DOWNLOADING);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
                    broadcastIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            if ("com.mivorio.dev476632.app660591.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    // The current map is updated whenever it holds the URI, even for a download
                    // started for another cache, and the forwarding step below can then run as
                    // well.
                    if (currentDownload || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setFlag(fromUri, true);
                        cacheMap.setState(fromUri, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.mivorio.dev476632.app660591.extra.AUTOPLAY", false)) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev476632.app660591.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        boolean wasPending = false;
                        // Computed before the URI is removed from pendingDownloads, because
                        // isPending would be false afterwards.
                        if (currentDownload || isPending(fromUri)) {
                            wasPending = true;
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (wasPending) {
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download finished for another cache is passed to AudioCacheUpdater, whose
                    // broadcasts come back to AudioCacheUpdaterReceiver; events with no cache key,
                    // URI or path are dropped.
                    if (!currentDownload) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                        if (cacheKey == null || cacheKey.isEmpty()
                                || fromUri == null || fromUri.isEmpty()
                                || toPath == null || toPath.isEmpty())
                            return;

                        // Record the download in the cache it was started for
                        Intent updateIntent = new Intent("com.mivorio.dev476632.app660591.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null,
                                getApplicationContext(),
                                AudioCacheUpdater.class);

                        if (intent != null)
                            updateIntent.putExtras(intent.getExtras());
                        updateIntent.putExtra("com.mivorio.dev476632.app660591.extra.AUDIO_CACHE_FILENAME", cacheKey);
                        updateIntent.putExtra("com.mivorio.dev476632.app660591.extra.KEY", fromUri);
                        updateIntent.putExtra("com.mivorio.dev476632.app660591.extra.PATH", toPath);
                        ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                    }
                }
            }
            if ("com.mivorio.dev476632.app660591.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (!currentDownload && !cacheMap.contains(fromUri)) {
                        return;
                    }
                    // Missing byte counts default to 0 and are cast to int for the notification's
                    // progress bar.
                    long progress = intent.getLongExtra("com.mivorio.dev476632.app660591.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev476632.app660591.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    // Show only the file name part of the path
                    String toFile = "";
                    if (toPath != null) {
                        // Keeps only the last path segment: "/data/cache/a.mp3" has its last '/'
                        // at index 11, giving "a.mp3"; with no '/' the last '\' is used; with
                        // neither, the whole path is shown.
                        int slashPos = toPath.lastIndexOf('/');
                        if (slashPos < 0) {
                            slashPos = toPath.lastIndexOf('\\');
                        }
                        toFile = toPath;
                        if (slashPos >= 0) {
                            toFile = toPath.substring(slashPos + 1);
                        }
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(toFile)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    // Uses the same id as startForeground, so this updates the foreground
                    // notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.mivorio.dev476632.app660591.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (!currentDownload && !cacheMap.contains(fromUri)) {
                        return;
                    }
                    // The item is marked cancelled and then released like a finished download, but
                    // no DOWNLOADED broadcast is sent.
                    cacheMap.setState(fromUri, CacheItem.Status.CANCELLED);
                    if (currentDownload || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.mivorio.dev476632.app660591.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (!currentDownload && !cacheMap.contains(fromUri)) {
                        return;
                    }
                    // The local error broadcast carries the downloader's message when there is
                    // one; otherwise the generic error with an empty file is sent.
                    cacheMap.setState(fromUri, CacheItem.Status.ERROR);
                    String msg = intent.getStringExtra("com.mivorio.dev476632.app660591.extra.ERROR_MESSAGE");
                    if (msg != null && msg.length() > 0) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ERROR);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, msg);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        broadcastError();
                    }
                    if (currentDownload || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Each bind returns a new binder wrapping this service, through which clients call its public
     * methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new AudioServiceBinder<>(this);
    }

    /**
     * ConnectivityUtils is set up before any download can check the connection, and the channel is
     * created before any foreground notification is shown. Each receiver is registered only once
     * per instance. Their filters include CATEGORY_DEFAULT because every broadcast they expect
     * carries that category.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        ConnectivityUtils.init(this);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ensureNotificationChannel();
        }

        // A map that is missing or is the shared EMPTY_MAP is replaced with a fresh one, so the
        // listener assigned next is never set on the shared empty instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) {
            cacheMap = new AudioCacheMap(getCacheCapacity(), deleteCallback);
        }
        cacheMap.statusListener = statusListener;
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app660591.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev476632.app660591.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev476632.app660591.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev476632.app660591.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev476632.app660591.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app660591.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev476632.app660591.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev476632.app660591.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Saving and loading guards start empty, so the first request for any file is
                // accepted.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app660591.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev476632.app660591.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev476632.app660591.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev476632.app660591.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app660591.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev476632.app660591.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev476632.app660591.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so no result callback runs during teardown. saveIfChanged
     * runs while cacheMap is still set. The map can stay in the static registry, so clearing its
     * listener and callback stops it from calling into this destroyed instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        // Detach this service's listeners from the shared map
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action decides the operation; START only starts the service, and SET_ITEM is
        // accepted without effect.
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A save or load with no filename falls back to currentKey; when that is empty too,
            // the request ends quietly in startSave or loadCache.
            if ((filename == null || filename.length() == 0) && currentKey != null && currentKey.length() > 0) {
                filename = currentKey;
            }
            // With ONLY_IF_CHANGED set, the save is skipped unless a state change has happened
            // since the last completed save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev476632.app660591.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) && currentKey != null && currentKey.length() > 0) {
                filename = currentKey;
            }
            loadCache(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // not used
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev476632.app660591.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev476632.app660591.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev476632.app660591.extra.AUTOPLAY_INTENT");
            download(fromURI, overwrite, autoPlay, autoPlayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
            deleteItem(fromURI);
        }
        // START_NOT_STICKY means the system won't restart the service after killing it unless
        // start intents are still pending.
        return Service.START_NOT_STICKY;
    }

    /**
     * Returning true makes the system call onRebind when clients bind again after all have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }
}
