/*
 * Drives Audio185650_PlaylistManager through its own intents: each run sends one intent built from
 * ACTION plus "action." and extras under the EXTRA prefix to a newly created service, calls
 * onHandleIntent directly, then idles the main looper so local broadcasts reach the receiver set
 * up before each test. The playlist is shared through the static setPlaylist and getPlaylist, so
 * expand installs a playlist that later SAVE and LOAD intents act on, and the file FILE in
 * app-private storage carries it from one run to the next. The tests cover expand with a save and
 * load round trip, the NOT_LOADED statuses, and cancel.
 */
package com.mivorio.dev476632.app660591;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/** The playlist manager driven through its own intents, as the audio screen sends them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Prefix of both the action and the broadcast names; only() cuts it off, so assertions read
     * e.g. "broadcast.PLAYLIST_SAVED".
     */
    private static final String ACTION = "com.mivorio.dev476632.app660591.Audio185650.PlaylistManager.";
    private static final String EXTRA = "com.mivorio.dev476632.app660591.PlaylistManager.extra.";
    private static final String FILE = "Audio185650_playlist.json";

    /**
     * Filled by the receiver; run clears it, so it holds only the broadcasts of the latest run.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // A filter matches only when it lists every category an intent carries, so a broadcast
        // with the default category still reaches the receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Only these five broadcast names are registered; any other broadcast the manager sends
        // goes unseen by these tests.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(ACTION + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private Intent intent(String action) {
        // An explicit intent aimed at the manager class, with no data URI.
        return new Intent(ACTION + "action." + action, null, app, Audio185650_PlaylistManager.class);
    }

    /** Runs one intent through a new manager and returns the broadcasts it sent. */
    private List<Intent> run(Intent intent) {
        // The returned list is the shared field, so a caller has to read it before the next run
        // clears it, as the stale-file test does with sent.
        broadcasts.clear();
        // onHandleIntent runs synchronously on the test thread instead of on the service's worker
        // thread.
        Robolectric.buildIntentService(Audio185650_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager delivers on the main looper, so the broadcasts arrive only once it
        // is idled.
        shadowOf(Looper.getMainLooper()).idle();
        return broadcasts;
    }

    private static String only(List<Intent> sent) {
        // Exactly one broadcast is required before its name is returned.
        assertEquals(1, sent.size());
        return sent.get(0).getAction().substring(ACTION.length());
    }

    private Intent load(long maxAge) {
        Intent load = intent("LOAD").putExtra(EXTRA + "FILENAME", FILE);
        // A negative maxAge leaves out the MAX_AGE extra entirely, while 0 sends an explicit 0,
        // and the two behave differently on a stale file.
        return maxAge < 0 ? load : load.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /** What the audio screen does to expand its playlist (startPlaylistExpand). */
    private Playlist expand(boolean save) {
        // The name and id set here are used when the expanded playlist is saved and loaded back.
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.name = "Audio185650/playlist_1";
        builder.id = "com.mivorio.dev476632.app660591.Audio185650";
        // EXPAND acts on this installed playlist, filling it from the track arrays.
        Audio185650_PlaylistManager.setPlaylist(builder.build());
        List<Intent> sent = run(intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio185650_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio185650_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio185650_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio185650_track_types)
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save));
        // PLAYLIST_EXPANDED always comes first; with SAVE_AFTER_EXPANDING it is followed by one
        // more broadcast.
        assertEquals("broadcast.PLAYLIST_EXPANDED", sent.get(0).getAction().substring(ACTION.length()));
        assertEquals(save ? 2 : 1, sent.size());
        return Audio185650_PlaylistManager.getPlaylist();
    }

    @Test
    public void expandBuildsThePlaylistFromTheTrackArraysAndSaveThenLoadRoundTripsIt() {
        Playlist expanded = expand(true);
        // The three track arrays give three items; item 2 is a live stream whose URI comes from a
        // string resource instead of the files array.
        assertEquals(3, expanded.size());
        assertEquals("tone_2.wav", expanded.getItem(1).uri);
        assertEquals("Tone 2", expanded.getItem(1).title);
        assertEquals(AudioItem.Type.LIVE_STREAM, expanded.getItem(2).type);
        assertEquals(app.getString(R.string.Audio185650_live_stream_url), expanded.getItem(2).uri);
        assertEquals("audio", expanded.folder);
        // readStatus shows that the save asked for by expand(true) has completed.
        assertEquals(PlaylistManagerStatus.SAVED, Audio185650_PlaylistManager.readStatus(app));

        // These changes are made after the first save, so the following SAVE and LOAD show whether
        // the current index, the modes and the shuffle order survive the file.
        expanded.setCurrentIndex(2);
        expanded.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        expanded.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        expanded.shuffle();
        assertEquals("broadcast.PLAYLIST_SAVED", only(run(intent("SAVE").putExtra(EXTRA + "FILENAME", FILE))));

        assertEquals("broadcast.PLAYLIST_LOADED", only(run(load(-1))));
        Playlist loaded = Audio185650_PlaylistManager.getPlaylist();
        // The load builds a new object, so each field is compared on its own.
        assertNotSame(expanded, loaded);
        assertTrue(loaded.isSamePlaylist(expanded));
        assertEquals(expanded.id, loaded.id);
        assertEquals(expanded.items, loaded.items);
        assertEquals(expanded.shuffleOrder, loaded.shuffleOrder);
        assertEquals(expanded.timestamp, loaded.timestamp);
        assertEquals(expanded.folder, loaded.folder);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(2, loaded.getCurrentIndex());
    }

    @Test
    public void loadOfAMissingStaleOrBrokenFileBroadcastsNotLoaded() throws Exception {
        List<Intent> sent = run(load(-1));
        assertEquals("broadcast.PLAYLIST_NOT_LOADED", only(sent));
        assertEquals("NOT_FOUND", sent.get(0).getStringExtra(EXTRA + "STATUS"));

        Playlist expanded = expand(false);
        // Two days is 2 x 86,400,000 = 172,800,000 ms; with no MAX_AGE extra, the load below calls
        // that too old.
        expanded.timestamp = System.currentTimeMillis() - 2 * 86400000L;
        run(intent("SAVE").putExtra(EXTRA + "FILENAME", FILE));
        sent = run(load(-1));
        assertEquals("broadcast.PLAYLIST_NOT_LOADED", only(sent));
        assertEquals("STALE", sent.get(0).getStringExtra(EXTRA + "STATUS"));
        // the same file is fresh enough without a maximum age
        assertEquals("broadcast.PLAYLIST_LOADED", only(run(load(0))));

        // a file that is no playlist: the load ends in ERROR_LOADING and the manager is not left running
        try (OutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write("{}".getBytes());
        }
        sent = run(load(-1));
        assertEquals("broadcast.PLAYLIST_NOT_LOADED", only(sent));
        assertEquals("ERROR_LOADING", sent.get(0).getStringExtra(EXTRA + "STATUS"));
        // After the failed load the manager no longer counts as running.
        assertFalse(Audio185650_PlaylistManager.isRunning(app));
    }

    @Test
    public void cancelStopsTheManagerAndItsNextLoad() {
        expand(true);
        Intent cancel = intent("CANCEL");
        Audio185650_PlaylistManager manager = Robolectric.buildIntentService(Audio185650_PlaylistManager.class, cancel)
                .create().get();
        // CANCEL sent through onStartCommand makes the service stop itself.
        manager.onStartCommand(cancel, 0, 1);
        assertTrue(shadowOf(manager).isStoppedBySelf());

        broadcasts.clear();
        // The same stopped instance then handles a LOAD and answers with ERROR and
        // CANCELLED_LOADING, so the cancel stays on that instance.
        manager.onHandleIntent(load(-1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("broadcast.ERROR", only(broadcasts));
        assertEquals("CANCELLED_LOADING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
    }
}
