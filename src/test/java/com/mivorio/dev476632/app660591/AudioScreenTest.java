/*
 * Drives the Audio185650 screen under Robolectric, with its services as plain in-process instances
 * shared by bindings and started commands. Setup fakes the media layer, registers both bindings,
 * builds the screen and then calls settle(). Tests act on views or menu items, call settle() again
 * and check service state and view text or visibility. The order of each test's steps matters,
 * because background reads and service commands run only inside settle().
 */
package com.mivorio.dev476632.app660591;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * The audio screen as the app starts it, with its playback, playlist and cache services running in the
 * host: the test delivers what the screen starts to those services and runs their background work.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {
    /**
     * One instance per service class, made lazily by service(). Bindings and started commands
     * therefore reach the same object, so state set through one is seen through the other, even
     * across a new screen.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * The binding intents registered by bind(); settle() skips any started intent equal to one of
     * them.
     */
    private final List<Intent> bindings = new ArrayList<>();
    /**
     * Every AsyncTask queues here instead of running, and only runAll() in settle() executes the
     * queue, so each test chooses when background reads happen.
     */
    private final PausedExecutorService tasks = new PausedExecutorService();
    private Application app;
    /**
     * Kept so a test can pause, stop, restart or recreate the screen it started with.
     */
    private ActivityController<Audio185650> controller;
    private Audio185650 activity;

    /**
     * The fakes and bindings must exist before setup(), because creating and resuming the screen
     * can bind services and start tasks.
     */
    @Before
    public void startScreen() {
        app = RuntimeEnvironment.getApplication();
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        // Every player source reports a 60000 ms duration; as m:ss that is 60 s, shown as 1:00.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // A descriptor source is named "asset@" plus its start offset, the same key assetSource()
        // builds, so tags can be attached to it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The shadow hands this service's onBind binder to a bind call made with a matching
        // intent.
        bind(new Intent("com.mivorio.dev476632.app660591.audio.action.START", null, app, AudioService.class),
                AudioService.class);
        bind(new Intent(app, AudioCacheService.class), AudioCacheService.class);
        // setup() takes the screen through create, start and resume in one call.
        controller = Robolectric.buildActivity(Audio185650.class).setup();
        activity = controller.get();
        // Lets the connections and the playlist loading finish before any test checks the screen.
        settle();
    }

    @After
    public void stopScreen() {
        // Stops the task queue and clears the descriptor transform, which is static in the host,
        // so it does not reach the next test.
        tasks.shutdown();
        DataSource.reset();
    }

    @Test
    public void listsTracksAndPlaysPausesSkipsAndGoesBack() {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        String[] titles = app.getResources().getStringArray(R.array.Audio185650_track_titles);
        // Every track has its own row laid out, so the child count equals the number of titles.
        assertEquals(titles.length, list.getChildCount());
        assertEquals(titles[1], rowTitle(list, 1));
        int titleColor = ((TextView) activity.findViewById(R.id.track_title)).getCurrentTextColor();
        assertTrue(Color.red(titleColor) > 0xc0 && Color.blue(titleColor) > 0xc0); // light on the dark bar

        // The click only sends commands; settle() delivers them to AudioService before the state
        // is read.
        list.getChildAt(0).performClick();
        settle();
        AudioService audio = (AudioService) services.get(AudioService.class);
        assertEquals(AudioService.State.Playing, audio.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(titles[0], text(R.id.track_title));
        // The total time comes from the faked 60000 ms duration.
        assertEquals("1:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.track_row_playing).getVisibility());

        activity.findViewById(R.id.pause).performClick();
        settle();
        assertEquals(AudioService.State.Paused, audio.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // paused: the time blinks
        // 500 ms into the pause the current time is in its hidden phase.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        activity.findViewById(R.id.next).performClick();
        settle();
        assertEquals(titles[1], text(R.id.track_title));
        // Skipping moves the playing marker from row 0 to row 1.
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.track_row_playing).getVisibility());
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.track_row_playing).getVisibility());

        activity.findViewById(R.id.prev).performClick();
        settle();
        assertEquals(titles[0], text(R.id.track_title));
        // Going back also keeps the player playing rather than restoring the earlier pause.
        assertEquals(AudioService.State.Playing, audio.getState());
    }

    @Test
    public void shuffleAndRepeatChangeByButtonAndMenuAndAreKept() {
        // No settle() follows, so these clicks change the service's modes directly.
        activity.findViewById(R.id.indicator_shuffle).performClick();
        activity.findViewById(R.id.indicator_repeat).performClick();
        AudioService audio = (AudioService) services.get(AudioService.class);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        // A freshly built menu shows its checks from the modes now in the service.
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());

        // Picking the radio items sets the modes just as the indicator buttons do.
        activity.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all));
        activity.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_off));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());

        // A new screen starts with the modes chosen last
        controller.pause().stop().destroy();
        // The new screen reaches the same service instances through the same bindings, so the
        // modes come back from them.
        controller = Robolectric.buildActivity(Audio185650.class).setup();
        activity = controller.get();
        settle();
        menu = optionsMenu();
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        // From ALL_TRACKS a single click on the indicator gives OFF.
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.OFF, audio.getRepeatMode());
    }

    @Test
    public void trackInfoOnAnAssetTrackShowsItsTags() throws Exception {
        String[] titles = app.getResources().getStringArray(R.array.Audio185650_track_titles);
        // Built from the same key the transform gives the screen's descriptor, so the tags below
        // attach to what the retriever opens.
        DataSource tone = DataSource.toDataSource(assetSource(0));
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tuners");
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_TITLE, "Sine at 440");
        View info = openTrackInfo(0);
        // readTags joins the artist before the title, so "The Tuners" and "Sine at 440" become
        // "The Tuners - Sine at 440"; the missing album and year add nothing.
        assertEquals(titles[0] + System.lineSeparator() + System.lineSeparator() + "The Tuners - Sine at 440",
                ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.VISIBLE, info.findViewById(R.id.description_text).getVisibility());
    }

    @Test
    public void trackInfoOnTheLiveStreamShowsItsServersStatistics() throws Exception {
        // The stream's server, where the stream's address (a setting) points: this machine
        Uri stream = Uri.parse(app.getResources().getStringArray(R.array.Audio185650_track_files)[2]);
        // Binds the stream's own host and port, so the screen's status request reaches this
        // server.
        HttpServer server = HttpServer.create(new InetSocketAddress(stream.getHost(), stream.getPort()), 0);
        server.createContext("/7.html", exchange -> {
            // The assertions below read 12 and 9 into the current-listeners line, 40 as the peak
            // and 128 as the bitrate.
            byte[] body = "<html><body>12,1,40,500,9,128,Night Owls - Late Show</body></html>"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        View info;
        try {
            // openTrackInfo settles first, so the request is answered before the server stops; the
            // finally frees the port even if it fails.
            info = openTrackInfo(2);
        } finally {
            server.stop(0);
        }
        String title = ((TextView) info.findViewById(R.id.title_text)).getText().toString();
        assertTrue(title, title.endsWith(System.lineSeparator() + "Night Owls - Late Show"));
        String statistics = ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(statistics, statistics.startsWith(app.getString(R.string.metadata_status_online)));
        assertTrue(statistics, statistics.contains(app.getString(R.string.metadata_current_listeners, 12, 9)));
        assertTrue(statistics, statistics.contains(app.getString(R.string.metadata_peak_listeners, 40)));
        assertTrue(statistics, statistics.contains(app.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void rowsFollowTheCacheWhenTheScreenComesBack() {
        String[] files = app.getResources().getStringArray(R.array.Audio185650_track_files);
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(0).performClick();
        settle();
        AudioCacheService cache = (AudioCacheService) services.get(AudioCacheService.class);
        // Sets a stale status on a track other than the one playing.
        cache.setStatus(files[1], CacheItem.Status.PLAYING); // left over from an earlier session

        controller.pause().stop();
        settle();
        // On coming back the screen resets the stale row to STOPPED and marks the current track as
        // PLAYING.
        controller.restart().resume();
        settle();
        assertEquals(CacheItem.Status.STOPPED, cache.getCacheItem(files[1]).status);
        assertEquals(CacheItem.Status.PLAYING, cache.getCacheItem(files[0]).status);
    }

    @Test
    public void shareNamesTheCurrentTrack() {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.getChildAt(1).performClick();
        settle();
        // The share runs through the screen's own menu handling, so its text names the track
        // picked in row 1.
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String title = app.getResources().getStringArray(R.array.Audio185650_track_titles)[1];
        assertEquals(app.getString(R.string.listening_to, title), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void turningTheScreenWhileTrackInfoIsReadStillShowsIt() {
        // No settle() follows, so the read is still queued when the screen is rebuilt.
        pickTrackInfo(0);
        controller.recreate(); // the new screen loads its playlist again
        activity = controller.get();
        // what a device's activity does with the progress dialog it kept (the host's keeps no dialogs)
        activity.onPrepareDialog(3, activity.onCreateDialog(3));
        // Runs the queued read and the new screen's reload; the result must reach the dialog the
        // new screen owns.
        settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String title = ((TextView) dialog.findViewById(R.id.title_text)).getText().toString();
        assertTrue(title, title.startsWith(app.getResources().getStringArray(R.array.Audio185650_track_titles)[0]));
    }

    @Test
    public void aScreenStoppedBeforeThePlayerConnectsLetsGoOfIt() {
        // Counts the connections already open so that only the new screen's connection is
        // measured.
        int bound = shadowOf(app).getBoundServiceConnections().size();
        // Nothing is idled between start and stop, so the screen stops before any queued
        // connection callback runs and must still unbind.
        Robolectric.buildActivity(Audio185650.class).create().start().stop();
        assertEquals(bound, shadowOf(app).getBoundServiceConnections().size());
    }

    // Long-presses a row and picks "Track info" from its context menu
    private void pickTrackInfo(int row) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // True only when the row handles the long press; idling then shows its context dialog.
        assertTrue(list.getChildAt(row).performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 0 must be the track-info entry, since the click below picks it by position.
        assertEquals(app.getString(R.string.audio_context_menu_track_info),
                menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu).clickOnItem(0);
    }

    // Opens a row's track info and returns the dialog's view once read
    private View openTrackInfo(int row) {
        pickTrackInfo(row);
        // Runs the metadata read so the dialog holds its result before the view is returned.
        settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog's scroll view holds the title and statistics views that the tests read.
        return dialog.findViewById(R.id.scrollview);
    }

    // The name the host's media reader knows the row's asset by (see the descriptor transform above)
    private String assetSource(int row) throws Exception {
        String file = app.getResources().getStringArray(R.array.Audio185650_track_files)[row];
        // The descriptor's start offset is the number the transform puts into the key, and
        // try-with-resources closes it.
        try (AssetFileDescriptor afd = app.getAssets().openFd(app.getString(R.string.audio_folder) + "/" + file)) {
            return "asset@" + afd.getStartOffset();
        }
    }

    private Menu optionsMenu() {
        // A concrete menu the test builds itself; onPrepareOptionsMenu then sets the checks from
        // the current modes.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String rowTitle(RecyclerView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.track_row_title)).getText().toString();
    }

    private Service service(Class<?> cls) {
        Service service = services.get(cls);
        if (service == null) {
            // create() runs the service's onCreate once; later calls return the cached instance.
            service = Robolectric.buildService(cls.asSubclass(Service.class)).create().get();
            services.put(cls, service);
        }
        return service;
    }

    private void bind(Intent intent, Class<? extends Service> cls) {
        bindings.add(intent);
        // service(cls) makes or reuses the instance first, so this binding and later started
        // commands share it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls),
                service(cls).onBind(intent));
    }

    // Runs what the screen set going: the main looper's messages, the commands sent to the services,
    // and the background tasks, until nothing is left
    private void settle() {
        try {
            // onHandleIntent is protected, so reflection calls it directly on the test thread
            // instead of on the service's worker thread.
            Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            // After 100 rounds it returns even if work remains, so a cycle that keeps posting work
            // cannot hang a test.
            for (int round = 0; round < 100; round++) {
                // Idling first runs the posted messages that may start services or tasks.
                shadowOf(Looper.getMainLooper()).idle();
                Intent started = shadowOf(app).getNextStartedService();
                // filterEquals compares action, data, type, class and categories, but not extras.
                if (started != null && bindings.stream().anyMatch(started::filterEquals)) {
                    continue; // the host lists a binding among the started services; a device doesn't start it
                } else if (started != null) {
                    // Looks up the cached instance by the intent's component, so commands reach
                    // the instance the screen is bound to.
                    Service service = service(Class.forName(started.getComponent().getClassName()));
                    if (service instanceof IntentService) {
                        handle.invoke(service, started);
                    } else {
                        // The round number serves as the start id, so each delivery in one
                        // settle() call gets a different id.
                        service.onStartCommand(started, 0, round);
                    }
                } else if (tasks.runAll() == 0) {
                    return;
                }
            }
        } catch (ReflectiveOperationException e) {
            // A missing or failing onHandleIntent call fails the test instead of being skipped.
            throw new AssertionError(e);
        }
    }
}
