package com.mivorio.dev476632.app660591;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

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

    /** The intent that hands an sms or smsto link (originalScheme) to the messaging app. */
    static Intent createIntent(Uri uri, String originalScheme) {
        return new Intent("smsto".equals(originalScheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }

    /**
     * Opens the app screen that a mivorio://ClassName link names, as push notifications do, on the page that the
     * link's path names.
     *
     * @return Whether the screen was started.
     */
    static boolean openUri(Context context, Uri uri) {
        try {
            Class<?> screen = context.getClassLoader().loadClass(NotificationHelper.resolveActivityClass(context, uri.getHost()));
            if (!Activity.class.isAssignableFrom(screen)) {
                return false;
            }
            Intent intent = new Intent(context, screen);
            String page = uri.getPath();
            if (page != null && page.length() > 1) {
                intent.putExtra("com.mivorio.dev476632.app660591.NAVIGATION_PAGE", page);
            }
            context.startActivity(intent);
            return true;
        } catch (ClassNotFoundException | ActivityNotFoundException e) {
            return false;
        }
    }

    /** Opens the URL in the browser, or says that no app can open it. */
    static void openInBrowser(Context context, String url) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
        }
    }
}
