/*
 * Callback through which PaletteTarget delivers a loaded palette.
 */
package com.mivorio.dev476632.app660591;

import android.support.v7.graphics.Palette;

public interface PaletteCallback {
    void onPalette(Palette palette);
}
