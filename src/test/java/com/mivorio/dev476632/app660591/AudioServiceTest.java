/*
 * Robolectric tests that start the playback service, hand it the app's playlist built from its
 * resource arrays, drive it with start intents that carry a track index, and then check its state,
 * its position and the local broadcasts it sent. setUp makes every track last DURATION
 * milliseconds and registers one receiver that records the state, text, position, track and error
 * broadcasts in arrival order. Every service is built through start, which keeps its controller so
 * that tearDown can destroy it. send delivers an intent and runs the main looper before any
 * assertion. Further tests cover the soundboard service, loading a playlist on demand and the
 * ringtone service.
 */
package com.mivorio.dev476632.app660591;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The playback service driven through its intents with the app's playlist (two tones and the live stream). */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Prefix shared by every action, broadcast and extra name used here.
     */
    private static final String P = "com.mivorio.dev476632.app660591.";
    /**
     * Track length in milliseconds, so idle(DURATION) covers a whole track and DURATION + 10
     * passes its end.
     */
    private static final int DURATION = 1000;

    /**
     * Filled by the receiver in arrival order, so the last element is the newest broadcast; sent()
     * filters it by action.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Every controller built by start, including each one in the repeat-mode loop, so that
     * tearDown destroys all of them after the test.
     */
    private final List<ServiceController<?>> controllers = new ArrayList<>();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // the host's player: every track lasts a second and prepares at once
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        for (String name : new String[] {"NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + name);
        }
        // IntentFilter matching requires each category of an intent to appear in the filter, so
        // listing CATEGORY_DEFAULT lets broadcasts that carry it through; intents with no category
        // match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        for (ServiceController<?> controller : controllers) {
            controller.destroy();
        }
    }

    /**
     * Generic so that SoundboardService comes back with its own type; the service is created but
     * not started, and receives the playlist directly instead of through an intent.
     */
    private <T extends AudioService> T start(Class<T> serviceClass) {
        ServiceController<T> controller = Robolectric.buildService(serviceClass).create();
        controllers.add(controller);
        T service = controller.get();
        // the app's playlist, expanded from its track arrays as the playlist manager does
        Resources res = app.getResources();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(P + "Audio185650", "Audio185650/playlist_1");
        expander.folder = new Playlist.Builder(app).build().folder;
        // The four arrays are parallel, one entry per track; index 2 is the live stream and
        // indexes 0 and 1 are the tones.
        service.setPlaylist(expander.addTracks(res.getStringArray(R.array.Audio185650_track_files),
                res.getStringArray(R.array.Audio185650_track_titles),
                res.getStringArray(R.array.Audio185650_track_descriptions),
                res.getStringArray(R.array.Audio185650_track_types)).build());
        return service;
    }

    /**
     * Commands that do not select a track pass -1; the start id is always 1, and idle(0) runs the
     * posted work and broadcasts without moving the clock.
     */
    private static void send(AudioService service, String action, int trackIndex) {
        Intent intent = new Intent(action).putExtra(P + "extra.TRACK_INDEX", trackIndex);
        service.onStartCommand(intent, 0, 1);
        idle(0);
    }

    /**
     * Advances the simulated clock, and ShadowMediaPlayer moves a playing track's position along
     * with it, so idle(200) adds 200 ms to the position.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * One entry per matching broadcast, in order, holding null when that broadcast lacks the
     * extra.
     */
    private List<String> sent(String broadcast, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(P + "broadcast." + broadcast)) {
                values.add(intent.getStringExtra(P + "extra." + extra));
            }
        }
        return values;
    }

    /**
     * Trace: play track 0 and seek to 600, so the last broadcast reports 600; pause and wait a
     * full track while the position stays at 600; resume and wait 200 ms to reach 800; stop, after
     * which no track is loaded and the position reads -1.
     */
    @Test
    public void pausePlayIfPausedSeekAndStopDoWhatTheySay() {
        AudioService service = start(AudioService.class);
        send(service, service.getPlayAction(), 0);
        service.seekTo(600);
        idle(0);
        Intent position = broadcasts.get(broadcasts.size() - 1);
        assertEquals(P + "broadcast.POSITION_CHANGED", position.getAction());
        assertEquals(600, position.getIntExtra(P + "extra.SEEK_POSITION", -1));

        send(service, service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        // Waiting a whole track length would run past the end if the pause did not hold the
        // player.
        idle(DURATION);
        assertEquals(600, service.getCurrentPosition());

        send(service, P + "audio.action.PLAY_IF_PAUSED", -1);
        assertTrue(service.isPlaying());
        idle(200);
        assertEquals(800, service.getCurrentPosition());

        send(service, service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertFalse(service.isTrackLoaded());
        assertEquals(-1, service.getCurrentPosition());
        assertEquals("Stopped", sent("STATE_CHANGED", "STATE").get(sent("STATE_CHANGED", "STATE").size() - 1));
    }

    /**
     * Track 2 is the last of three. After it ends, OFF stays on index 2 and stops, ONE_TRACK
     * replays index 2, and ALL_TRACKS wraps around to index 0 and keeps playing.
     */
    @Test
    public void aFinishedTrackMovesOnAsTheRepeatModeSays() {
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.OFF, Playlist.RepeatMode.ONE_TRACK,
                Playlist.RepeatMode.ALL_TRACKS};
        int[] indexAfter = {2, 2, 0};
        for (int idx = 0; idx < modes.length; idx++) {
            // A fresh service for each mode, so no state carries over between rounds.
            AudioService service = start(AudioService.class);
            service.setRepeatMode(modes[idx]);
            send(service, service.getPlayAction(), 2);
            idle(DURATION + 10);
            assertEquals(modes[idx].name(), indexAfter[idx], service.getPlaylist().getCurrentIndex());
            assertEquals(modes[idx].name(), modes[idx] == Playlist.RepeatMode.OFF ? AudioService.State.Stopped
                    : AudioService.State.Playing, service.getState());
        }
    }

    /**
     * The shadow player throws the IOException when the stream's address is set as its data
     * source. The service must then stop, send exactly one ERROR broadcast naming the track title,
     * and count one error.
     */
    @Test
    public void aTrackThatFailsToPrepareEndsInTheErrorBroadcast() {
        String stream = app.getString(R.string.Audio185650_live_stream_url);
        ShadowMediaPlayer.addException(DataSource.toDataSource(stream), new IOException("connection refused"));
        AudioService service = start(AudioService.class);
        send(service, service.getPlayAction(), 2);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals(List.of(app.getString(R.string.audio_error_playing, "Live stream")),
                sent("ERROR", "ERROR_MESSAGE"));
        assertEquals(1, service.errorCount);
    }

    /**
     * A second PLAY for track 0 carrying a TITLE uses start id 2. After the skip to track 1, the
     * latest now-playing text must be track 1's resource title, not "Tone 1 again".
     */
    @Test
    public void aTitleSentForTheTrackAlreadyPlayingIsNotShownForTheNext() {
        AudioService service = start(AudioService.class);
        send(service, service.getPlayAction(), 0);
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", 0)
                .putExtra(P + "extra.TITLE", "Tone 1 again"), 0, 2);
        send(service, service.getSkipAction(), -1);
        List<String> texts = sent("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT");
        assertEquals(app.getResources().getStringArray(R.array.Audio185650_track_titles)[1], texts.get(texts.size() - 1));
    }

    @Test
    public void noisyAudioPauses() {
        AudioService service = start(AudioService.class);
        send(service, service.getPlayAction(), 0);
        // Sent as a system broadcast rather than a local one, so it reaches whatever the service
        // registered with the application context.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle(0);
        assertTrue(service.isPaused());
    }

    /**
     * At 500 ms into clip 0, a second PLAY of the same index restarts it at 0 and keeps it
     * playing.
     */
    @Test
    public void soundboardPlayWhilePlayingRestartsTheClip() {
        SoundboardService service = start(SoundboardService.class);
        send(service, service.getPlayAction(), 0);
        idle(500);
        assertEquals(500, service.getCurrentPosition());
        send(service, service.getPlayAction(), 0);
        assertEquals(0, service.getCurrentPosition());
        assertTrue(service.isPlaying());
    }

    /**
     * The play names a playlist id the service lacks and carries a PendingIntent to load it.
     * getNextStartedService picks up the load intent fired through that PendingIntent, and the
     * manager's failed load must end in exactly one playlist error broadcast.
     */
    @Test
    public void aWaitingPlayOfAPlaylistThatCantBeLoadedEndsInTheErrorBroadcast() {
        AudioService service = start(AudioService.class);
        Intent load = Audio185650_PlaylistManager.createLoadIntent(app, "missing.json");
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", 0)
                .putExtra(P + "extra.PLAYLIST_ID", "missing")
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio185650_PlaylistManager.getActionPrefix())
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0)), 0, 1);
        // handleIntent runs the manager's work on the test thread, so the load has finished before
        // the looper is idled.
        Robolectric.buildIntentService(Audio185650_PlaylistManager.class, shadowOf(app).getNextStartedService())
                .create().handleIntent();
        idle(0);
        assertEquals(List.of(app.getString(R.string.audio_error_playlist)), sent("ERROR", "ERROR_MESSAGE"));
    }

    /**
     * The asset does not exist, so the copy fails after the service has added one MediaStore row.
     * That row must then be deleted; the shadow resolver gives the first insert id 1, which is why
     * the URI ends in /1.
     */
    @Test
    public void aFailedRingtoneCopyRemovesTheSoundItAdded() {
        Intent intent = new Intent(app, SetRingtoneService.class).putExtra(P + "SetRingtoneService.AUDIO_ITEM",
                new AudioItem("missing.mp3", "Missing", "", AudioItem.Type.ASSET));
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        assertEquals(1, resolver.getInsertStatements().size());
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1",
                resolver.getDeleteStatements().get(0).getUri().toString());
    }
}
