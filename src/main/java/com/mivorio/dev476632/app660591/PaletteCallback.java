package com.mivorio.dev476632.app660591;

public interface PaletteCallback {
    void onPalette(android.support.v7.d.b palette);
}
