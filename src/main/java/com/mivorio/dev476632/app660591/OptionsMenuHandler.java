package com.mivorio.dev476632.app660591;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;

/** Handles the menu items common to all screens: the toolbar's up button goes back to the home screen. */
final class OptionsMenuHandler {
    private OptionsMenuHandler() {
    }

    static boolean handleItem(Activity activity, MenuItem item) {
        if (item.getItemId() != android.R.id.home) {
            return false;
        }
        activity.startActivity(new Intent(activity, HomeActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        activity.finish();
        return true;
    }
}
