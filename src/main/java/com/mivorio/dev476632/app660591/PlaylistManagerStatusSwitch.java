/*
 * Maps PlaylistManagerStatus ordinals to case numbers 1 to 3 for its three error statuses, so a
 * switch can branch on them.
 */
package com.mivorio.dev476632.app660591;

final class PlaylistManagerStatusSwitch {
    static final int[] CASES;

    static {
        // Sized by the enum so each ordinal indexes it; statuses left unset keep 0.
        CASES = new int[PlaylistManagerStatus.values().length];
        try {
            CASES[PlaylistManagerStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            CASES[PlaylistManagerStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError e2) {
        }
        try {
            CASES[PlaylistManagerStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError e3) {
        }
    }
}
