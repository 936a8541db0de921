package com.mivorio.dev476632.app660591;

import android.support.v7.graphics.Target;

// The palette targets the app asks for: vibrant and muted colours in four lightness bands each
final class PaletteTargets {

    /**
     * Vibrant targets start at the saturation where muted ones end.
     */
    private static final float VIBRANT_MIN = 0.35f;
    private static final float MUTED_MAX = 0.35f;

    // vibrant: very light, light, dark, very dark
    static final Target FIRST = new Target(VIBRANT_MIN, 1f, 1f, 0.75f, 0.85f, 1f);
    /**
     * The lightness bands follow on from each other: 1–0.75, 0.75–0.5, 0.5–0.25 and 0.25–0.
     */
    static final Target SECOND = new Target(VIBRANT_MIN, 1f, 1f, 0.5f, 0.62f, 0.75f);
    static final Target THIRD = new Target(VIBRANT_MIN, 1f, 1f, 0.25f, 0.38f, 0.5f);
    static final Target FOURTH = new Target(VIBRANT_MIN, 1f, 1f, 0f, 0.15f, 0.25f);

    // muted: very light, light, dark, very dark
    static final Target FIFTH = new Target(0f, 0.2f, MUTED_MAX, 0.75f, 0.85f, 1f);
    static final Target SIXTH = new Target(0f, 0.2f, MUTED_MAX, 0.5f, 0.62f, 0.75f);
    static final Target SEVENTH = new Target(0f, 0.2f, MUTED_MAX, 0.25f, 0.38f, 0.5f);
    static final Target EIGHTH = new Target(0f, 0.2f, MUTED_MAX, 0f, 0.15f, 0.25f);

    private PaletteTargets() {
    }
}
