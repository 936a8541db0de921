/*
 * Each request runs on the IntentService worker thread, one at a time. It reads the file name
 * extra and loads a fresh map sized to the service's cache capacity. If the load completes, the
 * map is registered under that name; either way a result is broadcast locally. The running job is
 * kept in a volatile field so that onDestroy, on the main thread, can cancel a load in progress.
 */
package com.mivorio.dev476632.app660591;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a cache map from its app-private file, registers it with {@link AudioCacheService#registerMap} under
 * the file name and answers with a LOADED, FILE_NOT_FOUND, CANCELLED or ERROR broadcast.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST_PREFIX = "com.mivorio.dev476632.app660591.AudioCacheLoader.broadcast.";

    /**
     * Set only while onHandleIntent runs and cleared in its finally block, so onDestroy cancels
     * nothing once the handler has returned.
     */
    private volatile CacheJob activeTask;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    private void sendResult(String result, Intent request) {
        Intent intent = new Intent(BROADCAST_PREFIX + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, file name included, so a receiver can tell which file
        // the result is about.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        CacheJob task = activeTask;
        if (task != null) {
            task.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.mivorio.dev476632.app660591.extra.FILENAME");
        if (filename == null || filename.length() <= 0) {
            sendResult("ERROR", intent);
            return;
        }
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
        CacheJob task = new CacheCallback();
        activeTask = task;
        try {
            map.load(this, filename, task);
            // A cancelled load returns before filling the map, so it is reported as CANCELLED and
            // is never registered.
            if (task.isCancelled()) {
                sendResult("CANCELLED", intent);
            } else {
                AudioCacheService.registerMap(filename, map);
                sendResult("LOADED", intent);
            }
        } catch (FileNotFoundException e) {
            sendResult("FILE_NOT_FOUND", intent);
        } catch (IOException e) {
            e.printStackTrace();
            sendResult("ERROR", intent);
        } finally {
            activeTask = null;
        }
    }
}
