/*
 * Tests the file round trip of AudioCacheMap. AudioCacheSaver writes the map registered under a
 * filename, AudioCacheLoader reads it back into that registry, and AudioCacheUpdater records a
 * download in a named file. Each one answers with a local broadcast whose action starts with its
 * class name and that echoes the FILENAME extra. run builds a service, calls onHandleIntent on the
 * test thread, idles the looper and unregisters its listener. The last tests cancel an updater
 * that is blocked on a named pipe, and check that a two-item map evicts its least recently used
 * entry and deletes that entry's file.
 */
package com.mivorio.dev476632.app660591;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The cache map's file round trip through AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater; eviction. */
@RunWith(RobolectricTestRunner.class)
public class CacheStorageTest {
    private static final String P = CacheServiceTest.P;
    /**
     * Carried by the request and expected back unchanged in every answer.
     */
    private static final String FILENAME = P + "extra.FILENAME";

    private final Context context = RuntimeEnvironment.getApplication();

    /** Runs the service with the intent and returns the actions of its answers. */
    private List<String> run(Class<? extends IntentService> cls, String prefix, Intent intent) {
        List<String> answers = new ArrayList<>();
        BroadcastReceiver receiver = listen(prefix, intent, answers);
        IntentService service = Robolectric.buildService(cls, intent).create().get();
        // Casting to each concrete class reaches its onHandleIntent from this package. Any class
        // other than the loader or the saver is treated as the updater.
        if (service instanceof AudioCacheLoader) {
            ((AudioCacheLoader) service).onHandleIntent(intent);
        } else if (service instanceof AudioCacheSaver) {
            ((AudioCacheSaver) service).onHandleIntent(intent);
        } else {
            ((AudioCacheUpdater) service).onHandleIntent(intent);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Unregistered so that later runs in the same test do not add to this list.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        return answers;
    }

    /** Collects the actions of the answers to the intent. */
    private BroadcastReceiver listen(String prefix, Intent intent, List<String> answers) {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"LOADED", "FILE_NOT_FOUND", "SAVED", "CANCELLED", "ERROR"}) {
            filter.addAction(prefix + ".broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent answer) {
                // 11 is the length of ".broadcast.", so P + "AudioCacheSaver.broadcast.SAVED"
                // becomes "SAVED".
                answers.add(answer.getAction().substring(prefix.length() + 11));
                // Thrown inside the receiver while the looper is idled, so a wrong filename fails
                // the test there.
                assertEquals(intent.getStringExtra(FILENAME), answer.getStringExtra(FILENAME));
            }
        };
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        return receiver;
    }

    private static void assertItem(AudioCacheMap map, String key, boolean cached, String path,
                                   CacheItem.Status status, int progress) {
        CacheItem item = map.getItem(key);
        assertEquals(cached, item.cached);
        assertEquals(path, item.path);
        // The expected filename is the last segment of the path, or empty when there is no path.
        assertEquals(path.isEmpty() ? "" : new File(path).getName(), item.filename);
        assertEquals(status, item.status);
        assertEquals(progress, item.progress);
    }

    @Test
    public void mapSavedBySaverIsReadBackByLoader() {
        AudioCacheMap map = new AudioCacheMap();
        map.setPath("u1", "/audio/a.mp3");
        map.setFlag("u1", true);
        map.setState("u1", CacheItem.Status.DOWNLOADED);
        map.setProgressState("u2", 42, CacheItem.Status.QUEUED);
        map.setState("u3", CacheItem.Status.PLAYING);
        // Touching u1 last leaves the access order u2, u3, u1 from eldest to newest.
        map.getItem("u1");
        AudioCacheService.registerMap("test.dat", map);
        Intent intent = new Intent().putExtra(FILENAME, "test.dat");
        assertEquals(List.of("SAVED"), run(AudioCacheSaver.class, P + "AudioCacheSaver", intent));

        // Clearing the registry ensures the map checked afterwards comes from the file, not from
        // the object saved above.
        AudioCacheService.registerMap("test.dat", null);
        assertEquals(List.of("LOADED"), run(AudioCacheLoader.class, P + "AudioCacheLoader", intent));
        AudioCacheMap loaded = AudioCacheService.getMap("test.dat");
        // The least recently used order survives too: u2 is the eldest.
        AudioCacheMap small = new AudioCacheMap(2, null);
        // Merging three entries into a map with room for two drops the eldest; with the order
        // preserved, that is u2.
        small.mergeFrom(loaded);
        assertFalse(small.contains("u2"));
        assertItem(loaded, "u1", true, "/audio/a.mp3", CacheItem.Status.DOWNLOADED, 0);
        assertItem(loaded, "u2", false, "", CacheItem.Status.QUEUED, 42);
        assertItem(loaded, "u3", false, "", CacheItem.Status.PLAYING, 0);

        Intent missing = new Intent().putExtra(FILENAME, "missing.dat");
        // With no file and no map registered under that name, the loader answers FILE_NOT_FOUND
        // and the saver answers ERROR.
        assertEquals(List.of("FILE_NOT_FOUND"), run(AudioCacheLoader.class, P + "AudioCacheLoader", missing));
        assertEquals(List.of("ERROR"), run(AudioCacheSaver.class, P + "AudioCacheSaver", missing));
    }

    @Test
    public void updaterRecordsDownloadsInTheNamedCacheFile() throws Exception {
        for (String key : new String[] {"u1", "u2"}) {
            Intent intent = new Intent(P + "AudioCacheUpdater.action.SET_DOWNLOADED")
                    .putExtra(P + "extra.AUDIO_CACHE_FILENAME", "other.dat")
                    .putExtra(P + "extra.KEY", key)
                    .putExtra(P + "extra.PATH", "/audio/" + key + ".mp3");
            // The second run must keep u1 from the first, so each update adds to what the file
            // already holds.
            assertEquals(List.of("SAVED"), run(AudioCacheUpdater.class, P + "AudioCacheUpdater", intent));
        }
        AudioCacheMap map = new AudioCacheMap();
        map.load(context, "other.dat", new CacheCallback());
        assertItem(map, "u1", true, "/audio/u1.mp3", CacheItem.Status.DOWNLOADED, 0);
        assertItem(map, "u2", true, "/audio/u2.mp3", CacheItem.Status.DOWNLOADED, 0);
    }

    @Test
    public void updaterCancelledWhileSavingReportsTheCancel() throws Exception {
        // the cache file's new copy is a pipe, so the save waits for the test to read it
        File pipe = new File(context.getFileStreamPath("slow.dat").getPath() + ".new");
        assertTrue(pipe.getParentFile().isDirectory() || pipe.getParentFile().mkdirs());
        // Creates a FIFO using the system's mkfifo command; exit code 0 means the pipe now exists.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        Intent intent = new Intent(P + "AudioCacheUpdater.action.SET_DOWNLOADED")
                .putExtra(P + "extra.AUDIO_CACHE_FILENAME", "slow.dat")
                .putExtra(P + "extra.KEY", "u1")
                .putExtra(P + "extra.PATH", "/audio/u1.mp3");
        List<String> answers = new ArrayList<>();
        listen(P + "AudioCacheUpdater", intent, answers);
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        ServiceController<AudioCacheUpdater> updater = Robolectric.buildService(AudioCacheUpdater.class, intent).create();
        Thread worker = CacheServiceTest.worker(before, "AudioCacheUpdater");
        updater.startCommand(0, 1);
        // Opening a FIFO for writing blocks until a reader opens it, so this loop waits until the
        // worker is stuck in that open.
        while (!Arrays.toString(worker.getStackTrace()).contains("FileOutputStream.open")) {
            Thread.sleep(10);
        }

        // The cancel arrives while the save is blocked.
        updater.get().onStartCommand(new Intent(P + "AudioCacheUpdater.action.CANCEL"), 0, 2);
        updater.destroy(); // it stopped itself
        // Opening the reader unblocks the writer, and reading to end of file lets it finish and
        // close.
        try (FileInputStream in = new FileInputStream(pipe)) {
            while (in.read() >= 0) {
                // what the save wrote before it saw the cancel
            }
        }
        worker.join(10000);
        shadowOf(Looper.getMainLooper()).idle();
        // Only CANCELLED is expected, with no SAVED.
        assertEquals(List.of("CANCELLED"), answers);
    }

    @Test
    public void fullMapEvictsTheLeastRecentlyUsedItemWithItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2, with a callback that records each evicted key and whether its file was
        // deleted.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
        File[] files = new File[3];
        for (int i = 0; i < 3; i++) {
            files[i] = new File(context.getCacheDir(), "f" + i);
            assertTrue(files[i].createNewFile());
        }
        map.setPath("u0", files[0].getPath());
        map.setPath("u1", files[1].getPath());
        // Touching u0 makes u1 the eldest, so adding u2 evicts u1, deletes f1 and reports "u1
        // true".
        map.isCached("u0");
        map.setPath("u2", files[2].getPath());

        assertEquals(List.of("u1 true"), deleted);
        assertFalse(files[1].exists());
        assertTrue(files[0].exists() && files[2].exists());
        assertTrue(map.contains("u0") && map.contains("u2"));
    }
}
