package com.mivorio.dev476632.app660591;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

final class SerializablePalette implements Serializable {

    private static final Map<String, android.support.v7.d.c> swatchIndex;

    static {
        swatchIndex = new HashMap<String, android.support.v7.d.c>();
        swatchIndex.put(swatchKey(android.support.v7.d.c.b), android.support.v7.d.c.b);
        swatchIndex.put(swatchKey(android.support.v7.d.c.a), android.support.v7.d.c.a);
        swatchIndex.put(swatchKey(android.support.v7.d.c.c), android.support.v7.d.c.c);
        swatchIndex.put(swatchKey(android.support.v7.d.c.e), android.support.v7.d.c.e);
        swatchIndex.put(swatchKey(android.support.v7.d.c.f), android.support.v7.d.c.f);
        swatchIndex.put(swatchKey(android.support.v7.d.c.d), android.support.v7.d.c.d);

        swatchIndex.put(swatchKey(PaletteTargets.FIRST), PaletteTargets.FIRST);
        swatchIndex.put(swatchKey(PaletteTargets.SECOND), PaletteTargets.SECOND);
        swatchIndex.put(swatchKey(PaletteTargets.THIRD), PaletteTargets.THIRD);
        swatchIndex.put(swatchKey(PaletteTargets.FOURTH), PaletteTargets.FOURTH);
        swatchIndex.put(swatchKey(PaletteTargets.FIFTH), PaletteTargets.FIFTH);
        swatchIndex.put(swatchKey(PaletteTargets.SIXTH), PaletteTargets.SIXTH);
        swatchIndex.put(swatchKey(PaletteTargets.SEVENTH), PaletteTargets.SEVENTH);
        swatchIndex.put(swatchKey(PaletteTargets.EIGHTH), PaletteTargets.EIGHTH);
    }

    android.support.v7.d.b palette;

    public SerializablePalette(android.support.v7.d.b palette) {
        this.palette = palette;
    }

    private static String swatchKey(android.support.v7.d.c swatch) {
        StringBuilder key = new StringBuilder();
        key.append(swatch.j).append("_");
        key.append(swatch.i[2]).append("_").append(swatch.i[1]).append("_");
        key.append(swatch.h[0]).append("_").append(swatch.h[1]).append("_").append(swatch.h[2]).append("_");
        key.append(swatch.i[0]).append("_");
        key.append(swatch.g[0]).append("_").append(swatch.g[1]).append("_").append(swatch.g[2]);
        return key.toString();
    }
}
