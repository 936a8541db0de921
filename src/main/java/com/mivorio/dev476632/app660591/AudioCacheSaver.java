/*
 * On Android O and later, each start first puts the service in the foreground with a
 * low-importance "saving" notification. The IntentService worker then takes the file name from the
 * extra, saves the map registered under it and broadcasts the result. The running job is kept in a
 * volatile field so that onDestroy can cancel a save in progress. onDestroy also leaves the
 * foreground state.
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

import java.io.IOException;

/**
 * Saves the cache map registered with {@link AudioCacheService#registerMap} under a file name to that
 * app-private file, in the foreground, and answers with a SAVED, CANCELLED or ERROR broadcast.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST_PREFIX = "com.mivorio.dev476632.app660591.AudioCacheSaver.broadcast.";
    private static final String CHANNEL_ID = "audio_cache";

    private volatile CacheJob activeTask;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    private void sendResult(String result, Intent request) {
        Intent intent = new Intent(BROADCAST_PREFIX + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no request, and onHandleIntent ignores it. Creating a channel with
        // an existing id does not add a second one, so this can run on every start.
        if (intent != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
            Notification notification = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                    .setContentTitle(getString(R.string.audio_notification_saving))
                    .setContentText("")
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(R.drawable.ic_save_white_24dp)
                    .setShowWhen(false)
                    .build();
            startForeground(R.id.audio_cache_save_notification, notification);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        CacheJob task = activeTask;
        if (task != null) {
            task.cancel();
        }
        // Passing true also removes the saving notification.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.mivorio.dev476632.app660591.extra.FILENAME");
        // A missing or unregistered file name gives no map, so an ERROR broadcast is sent and
        // nothing is written.
        AudioCacheMap map = AudioCacheService.getMap(filename);
        if (map == null) {
            sendResult("ERROR", intent);
            return;
        }
        CacheJob task = new CacheCallback();
        activeTask = task;
        try {
            map.save(this, filename, task);
            // On cancel, save discards its partial output and returns normally, so cancellation is
            // read from the job here.
            sendResult(task.isCancelled() ? "CANCELLED" : "SAVED", intent);
        } catch (IOException e) {
            e.printStackTrace();
            sendResult("ERROR", intent);
        } finally {
            activeTask = null;
        }
    }
}
