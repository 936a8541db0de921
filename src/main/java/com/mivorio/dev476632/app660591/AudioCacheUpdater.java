/*
 * An IntentService that records a downloaded audio file in the on-disk audio cache map, then
 * announces the outcome through local broadcasts. onStartCommand runs on the main thread: on
 * Android O and later it puts the service in the foreground with a low-importance "saving"
 * notification, and it cancels the running job when a CANCEL action arrives. onHandleIntent then
 * runs on the worker thread. It validates the extras, loads the map, marks the key as downloaded
 * and saves the map, sending SAVED, ERROR or CANCELLED with the request's extras. The two threads
 * share the current CacheJob and the foreground flag.
 */
package com.mivorio.dev476632.app660591;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {

    /**
     * Cancellation token for the load or save now running on the worker thread; volatile because
     * onStartCommand and onDestroy read it on the main thread to call cancel().
     */
    private volatile CacheJob activeTask;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set when startForeground has been called; every exit path of onHandleIntent clears it and
     * drops the notification.
     */
    private boolean isForeground;

    private static String channelId = "audio_cache";
    /**
     * Static, so every instance of the service shares one notification channel and one
     * notification ID.
     */
    private static int notificationId = R.id.audio_cache_save_notification;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Copies the request's extras into the result broadcast so receivers can tell which key and
     * path it refers to; sendErrorBroadcast below does the same for ERROR.
     */
    private void sendCancelledBroadcast(Intent intent) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.mivorio.dev476632.app660591.AudioCacheUpdater.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            cancelledIntent.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    private void sendErrorBroadcast(Intent intent) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev476632.app660591.AudioCacheUpdater.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            errorIntent.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because onHandleIntent and onDestroy use it, and onCreate runs before any
        // intent is delivered.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel must exist before onStartCommand builds the foreground notification on
        // channelId; it is silent and hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel audioChannel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            audioChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            audioChannel.setShowBadge(false);
            audioChannel.enableLights(false);
            audioChannel.enableVibration(false);
            notificationManager.createNotificationChannel(audioChannel);
        }
    }

    @Override
    public void onDestroy() {
        // Copied to a local so the worker thread cannot clear the field between the null check and
        // cancel().
        CacheJob task = activeTask;
        if (task != null) {
            task.cancel();
            activeTask = null;
        }
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent, or an action other than SET_DOWNLOADED, falls through to the final
        // foreground stop.
        if (intent != null) {
            String action = intent.getAction();
            if("com.mivorio.dev476632.app660591.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
                String cacheFilename = intent.getStringExtra("com.mivorio.dev476632.app660591.extra.AUDIO_CACHE_FILENAME");
                // The filename, KEY and PATH extras must each be non-null and non-empty; a missing
                // one ends the request with an ERROR broadcast and nothing is written.
                if (cacheFilename == null || cacheFilename.length() <= 0) {
                    sendErrorBroadcast(intent);
                    if (isForeground) {
                        stopForeground(true);
                        isForeground = false;
                    }
                    return;
                }

                String key = intent.getStringExtra("com.mivorio.dev476632.app660591.extra.KEY");
                if (key == null || key.length() <= 0) {
                    sendErrorBroadcast(intent);
                    if (isForeground) {
                        stopForeground(true);
                        isForeground = false;
                    }
                    return;
                }

                String path = intent.getStringExtra("com.mivorio.dev476632.app660591.extra.PATH");
                if (path == null || path.length() <= 0) {
                    sendErrorBroadcast(intent);
                    if (isForeground) {
                        stopForeground(true);
                        isForeground = false;
                    }
                    return;
                }

                // A fresh map is filled by load; if the file does not exist yet,
                // FileNotFoundException is swallowed and the update starts from an empty map.
                AudioCacheMap audioCacheMap = new AudioCacheMap();

                // Load the existing cache map, if any
                CacheJob task = activeTask = new CacheCallback();
                try {
                    // The CacheCallback passed in lets a CANCEL in onStartCommand interrupt the
                    // load through activeTask.
                    audioCacheMap.load(this, cacheFilename, task);
                    // onDestroy cancels the task and then nulls the field, so the cancellation
                    // check here runs only while the field is still set.
                    if (activeTask != null) {
                        if (task.isCancelled()) {
                            sendCancelledBroadcast(intent);
                            activeTask = null;
                            if (isForeground) {
                                stopForeground(true);
                                isForeground = false;
                            }
                            return;
                        }
                        activeTask = null;
                    }
                } catch (FileNotFoundException ignored) {
                    // Do nothing since the file wasn't found
                } catch (IOException e) {
                    // Any other read failure aborts with ERROR, so a corrupt map is never
                    // overwritten.
                    e.printStackTrace();
                    sendErrorBroadcast(intent);
                    if (isForeground) {
                        stopForeground(true);
                        isForeground = false;
                    }
                    activeTask = null;
                    return;
                }

                // Reference the local file
                audioCacheMap.setPath(key, path);
                // The key's path, its downloaded flag and its DOWNLOADED state are set together
                // before saving.
                audioCacheMap.setDownloaded(key, true);
                audioCacheMap.setDownloadState(key, CacheItem.Status.DOWNLOADED);
                if (cacheFilename != null && cacheFilename.length() > 0) {
                    // Save gets a new token, so a CANCEL during the save cancels the save itself.
                    task = activeTask = new CacheCallback();
                    try {
                        audioCacheMap.save(this, cacheFilename, task);
                        if (task.isCancelled()) {
                            sendCancelledBroadcast(intent);
                            if (isForeground) {
                                stopForeground(true);
                                isForeground = false;
                            }
                            return;
                        }
                        activeTask = null;
                        // If we reached this spot, we were successful
                        Intent savedIntent = new Intent();
                        // SAVED is sent only after save returns without being cancelled or
                        // throwing.
                        savedIntent.setAction("com.mivorio.dev476632.app660591.AudioCacheUpdater.broadcast.SAVED");
                        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        if (intent != null) {
                            savedIntent.putExtras(intent.getExtras());
                        }
                        broadcastManager.sendBroadcast(savedIntent);
                    } catch (IOException e) {
                        e.printStackTrace();
                        sendErrorBroadcast(intent);
                        if (isForeground) {
                            stopForeground(true);
                            isForeground = false;
                        }
                        return;
                    }
                }
            } else if ("com.mivorio.dev476632.app660591.AudioCacheUpdater.action.CANCEL".equals(action)) {

            }
        }
        // Reached on success, on an unknown action and on CANCEL; the early returns above already
        // did this themselves.
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Each delivered intent re-posts the same notification ID, so queued requests share
            // one notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = new NotificationCompat.Builder( getApplicationContext(), channelId )
                        .setContentTitle( getString( R.string.audio_notification_saving) )
                        .setContentText("")
                        .setCategory( NotificationCompat.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();

                isForeground = true;
                startForeground( notificationId, notification);
            }

            String action = intent.getAction();
            if (action != null) {
                // Cancellation runs here on the main thread, because the worker thread is busy
                // inside onHandleIntent; stopSelf then ends the service, and onDestroy cancels
                // again if needed.
                if (action.equals("com.mivorio.dev476632.app660591.AudioCacheUpdater.action.CANCEL")) {
                    CacheJob task = activeTask;
                    if (task != null) {
                        task.cancel();
                    }
                    stopForeground(true);
                    isForeground = false;
                    stopSelf();
                }
            }
        }
        // The superclass queues the intent, CANCEL included, for onHandleIntent on the worker
        // thread.
        return super.onStartCommand(intent, flags, startId);
    }
}
