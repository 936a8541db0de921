package com.mivorio.dev476632.app660591;

import android.content.Context;

import java.util.Arrays;

/** The app's screens in navigation order (R.array.activity_000_classes) and their titles. */
final class AppNavigation {
    private AppNavigation() {
    }

    /** The title of the screen at index (its "<ClassName>_activity_title" string), or the app's name for -1. */
    static String getTitle(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= classes.length) {
            return context.getString(R.string.app_name);
        }
        int id = context.getResources().getIdentifier(classes[index] + "_activity_title", "string", context.getPackageName());
        return id == 0 ? classes[index] : context.getString(id);
    }

    /** The index of the given screen in the navigation, or -1. */
    static int getCurrentIndex(Context context) {
        return Arrays.asList(context.getResources().getStringArray(R.array.activity_000_classes))
                .indexOf(context.getClass().getSimpleName());
    }
}
