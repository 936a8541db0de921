// Stand-in for the support library's MenuItemCompat: setActionView sets (or with null removes) the item's action view.
package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

public class MenuItemCompat {
    public static MenuItem setActionView(MenuItem item, View view) {
        return item.setActionView(view);
    }
}
