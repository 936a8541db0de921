package com.mivorio.dev476632.app660591;

// The palette targets the app asks for: vibrant and muted colours in four lightness bands each
final class PaletteTargets {

    private static final float VIBRANT_MIN = 0.35f;
    private static final float MUTED_MAX = 0.35f;

    // vibrant: very light, light, dark, very dark
    static final android.support.v7.d.c FIRST = new android.support.v7.d.c(VIBRANT_MIN, 1f, 1f, 0.75f, 0.85f, 1f);
    static final android.support.v7.d.c SECOND = new android.support.v7.d.c(VIBRANT_MIN, 1f, 1f, 0.5f, 0.62f, 0.75f);
    static final android.support.v7.d.c THIRD = new android.support.v7.d.c(VIBRANT_MIN, 1f, 1f, 0.25f, 0.38f, 0.5f);
    static final android.support.v7.d.c FOURTH = new android.support.v7.d.c(VIBRANT_MIN, 1f, 1f, 0f, 0.15f, 0.25f);

    // muted: very light, light, dark, very dark
    static final android.support.v7.d.c FIFTH = new android.support.v7.d.c(0f, 0.2f, MUTED_MAX, 0.75f, 0.85f, 1f);
    static final android.support.v7.d.c SIXTH = new android.support.v7.d.c(0f, 0.2f, MUTED_MAX, 0.5f, 0.62f, 0.75f);
    static final android.support.v7.d.c SEVENTH = new android.support.v7.d.c(0f, 0.2f, MUTED_MAX, 0.25f, 0.38f, 0.5f);
    static final android.support.v7.d.c EIGHTH = new android.support.v7.d.c(0f, 0.2f, MUTED_MAX, 0f, 0.15f, 0.25f);

    private PaletteTargets() {
    }
}
