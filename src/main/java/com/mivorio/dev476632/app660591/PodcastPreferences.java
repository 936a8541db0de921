package com.mivorio.dev476632.app660591;

import android.content.Context;
import android.preference.PreferenceManager;

/** The listener's playback settings. */
final class PodcastPreferences {

    private static final String KEY_PLAYBACK_MODE = "playback_mode";

    private PodcastPreferences() {
    }

    /** Stream or download before playing (PlayerType is the app's playback mode); streaming unless set. */
    static PlayerType getPlaybackMode(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYBACK_MODE, PlayerType.STREAM.name()));
    }
}
