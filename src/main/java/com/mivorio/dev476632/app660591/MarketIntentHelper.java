package com.mivorio.dev476632.app660591;

import android.content.Context;
import android.content.Intent;

/** Intents that lead out of the app: sharing it, and (the web screen's) links to other apps. */
final class MarketIntentHelper {
    private MarketIntentHelper() {
    }

    /** A plain-text share of the app's store page. */
    static Intent createShareIntent(Context context) {
        String name = context.getString(R.string.app_name);
        return new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, name)
                .putExtra(Intent.EXTRA_TEXT, name + " https://play.google.com/store/apps/details?id=" + context.getPackageName());
    }
}
