// Stand-in for the app's link to its ad network, which is not rebuilt: ads are off. runAfterAd runs its
// action once, at once; the other calls show nothing and leave the ad container empty.
package com.mivorio.dev476632.app660591;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdHelper {
    private AdHelper() {
    }

    static void runAfterAd(Activity activity, Runnable action) {
        action.run();
    }

    static void attachAdView(Activity activity, LinearLayout container) {
    }

    static void loadAd(Activity activity, LinearLayout container) {
    }

    static void refresh() {
    }

    static void onCreate(Activity activity) {
    }

    static void onCreated() {
    }

    static void onStart(Activity activity) {
    }

    static void onDestroy(Activity activity) {
    }
}
