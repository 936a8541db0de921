// Stand-in for the support library's MenuItemCompat as the app calls it: b(item) shows an indeterminate
// progress spinner as the item's action view, a(item) removes it.
package android.support.v4.view;

import android.app.ActivityThread;
import android.view.MenuItem;
import android.widget.ProgressBar;

public class MenuItemCompat {
    public static void b(MenuItem item) {
        item.setActionView(new ProgressBar(ActivityThread.currentApplication()));
    }

    public static void a(MenuItem item) {
        item.setActionView(null);
    }
}
