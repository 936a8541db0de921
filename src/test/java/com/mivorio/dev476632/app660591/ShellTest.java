/*
 * Checks the app from its launcher entry: launch() starts the manifest's launcher activity and
 * follows each activity it starts until one starts nothing, and the tests then look at the home
 * grid, a tile click, the share menu item, how an opened notification is routed through
 * OneSignal.notificationOpened, and the grid's span count in each orientation. ShellStart reuses
 * launch().
 */
package com.mivorio.dev476632.app660591;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    /** Starts the manifest's launcher activity as a device does and follows the screens it starts. */
    @SuppressWarnings("unchecked")
    static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The intent has to carry an explicit component, since its class name is loaded at each
        // step.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = null;
        while (intent != null) {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup takes the activity through create, start and resume before the looper is
            // idled, so starts it posts are recorded too.
            activity = Robolectric.buildActivity(cls, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            // The loop ends only when an activity starts nothing, so the last screen in the chain
            // is returned.
            intent = shadowOf(activity).getNextStartedActivity();
        }
        return activity;
    }

    private static RecyclerView grid(Activity home) {
        return (RecyclerView) home.findViewById(R.id.recycler);
    }

    @Test
    public void launchEndsOnHomeShowingBothTiles() throws Exception {
        Activity home = launch();
        assertTrue(home instanceof HomeActivity);
        List<String> titles = new ArrayList<>();
        RecyclerView grid = grid(home);
        // getChildCount counts only the tiles the RecyclerView has laid out.
        for (int i = 0; i < grid.getChildCount(); i++) {
            titles.add(((TextView) grid.getChildAt(i).findViewById(R.id.tile_title)).getText().toString());
        }
        assertEquals(Arrays.asList(AppNavigation.getTitle(home, 0), AppNavigation.getTitle(home, 1)), titles);
    }

    @Test
    public void tileOpensItsScreen() throws Exception {
        Activity home = launch();
        // Child 1 is the second tile, the one titled by AppNavigation.getTitle(home, 1).
        grid(home).getChildAt(1).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(home.getPackageName() + ".Website_1587090933_fc88b40dc8", started.getComponent().getClassName());
        // A non-null resolveActivity shows that the manifest declares the target activity.
        assertNotNull(home.getPackageManager().resolveActivity(started, 0));
    }

    @Test
    public void shareItemSendsShareIntent() throws Exception {
        Activity home = launch();
        // clickMenuItem returns true only when the activity handled the share item.
        assertTrue(shadowOf(home).clickMenuItem(R.id.share));
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, started.getAction());
        assertTrue(started.getStringExtra(Intent.EXTRA_TEXT).contains(home.getPackageName()));
    }

    @Test
    public void openedNotificationGoesWhereItsLinkSays() {
        Application app = RuntimeEnvironment.getApplication();
        // An https link opens in a viewer activity; it is started from the application, not from
        // an activity, so it needs FLAG_ACTIVITY_NEW_TASK.
        OneSignal.notificationOpened(new OSNotificationOpenResult("https://example.com/news", false));
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/news", browser.getDataString());
        assertTrue((browser.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0); // started from outside a screen

        // An app link whose host names a screen opens that activity directly, here HomeActivity.
        OneSignal.notificationOpened(new OSNotificationOpenResult("mivorio://homeactivity", false));
        assertEquals(HomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // no link, or an app link that names no screen: the app starts as from its icon
        for (String link : new String[] {null, "mivorio://"}) {
            OneSignal.notificationOpened(new OSNotificationOpenResult(link, false));
            assertEquals(SplashScreenActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void gridSpanCountFollowsTheColumnRule() throws Exception {
        // Upright, the grid keeps its two columns.
        assertEquals(2, ((ColumnGridLayoutManager) grid(launch()).getLayoutManager()).getSpanCount());
        // Landscape (470 x 320 px): the upright tile width 320 / 2 = 160 fits 470 / 3 best.
        RuntimeEnvironment.setQualifiers("+land");
        // launch() runs again under the new qualifier, so the grid is built afresh in landscape.
        assertEquals(3, ((ColumnGridLayoutManager) grid(launch()).getLayoutManager()).getSpanCount());
    }
}
