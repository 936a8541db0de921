/*
 * Holder that pairs a Palette with a table from text keys to palette Targets. Each key is built
 * from a target's settings, so a target can be recognised by its configuration rather than by
 * object identity. The table covers the six stock targets and the eight from PaletteTargets.
 * PaletteSerializer wraps a palette in it before writing, and PaletteDeserializer reads the
 * palette field back out after reading.
 */
package com.mivorio.dev476632.app660591;

import android.support.v7.graphics.Palette;
import android.support.v7.graphics.Target;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

final class SerializablePalette implements Serializable {

    /**
     * Filled once in the static block; if two targets yield the same key, the later put replaces
     * the earlier one.
     */
    private static final Map<String, Target> swatchIndex;

    static {
        swatchIndex = new HashMap<String, Target>();
        swatchIndex.put(swatchKey(Target.VIBRANT), Target.VIBRANT);
        swatchIndex.put(swatchKey(Target.LIGHT_VIBRANT), Target.LIGHT_VIBRANT);
        swatchIndex.put(swatchKey(Target.DARK_VIBRANT), Target.DARK_VIBRANT);
        swatchIndex.put(swatchKey(Target.MUTED), Target.MUTED);
        swatchIndex.put(swatchKey(Target.DARK_MUTED), Target.DARK_MUTED);
        swatchIndex.put(swatchKey(Target.LIGHT_MUTED), Target.LIGHT_MUTED);

        swatchIndex.put(swatchKey(PaletteTargets.FIRST), PaletteTargets.FIRST);
        swatchIndex.put(swatchKey(PaletteTargets.SECOND), PaletteTargets.SECOND);
        swatchIndex.put(swatchKey(PaletteTargets.THIRD), PaletteTargets.THIRD);
        swatchIndex.put(swatchKey(PaletteTargets.FOURTH), PaletteTargets.FOURTH);
        swatchIndex.put(swatchKey(PaletteTargets.FIFTH), PaletteTargets.FIFTH);
        swatchIndex.put(swatchKey(PaletteTargets.SIXTH), PaletteTargets.SIXTH);
        swatchIndex.put(swatchKey(PaletteTargets.SEVENTH), PaletteTargets.SEVENTH);
        swatchIndex.put(swatchKey(PaletteTargets.EIGHTH), PaletteTargets.EIGHTH);
    }

    Palette palette;

    public SerializablePalette(Palette palette) {
        this.palette = palette;
    }

    /**
     * Joins the exclusive flag, weights[2], weights[1], the three lightness values, weights[0] and
     * the three saturation values with "_" in that fixed order, so targets with equal settings
     * give equal strings; changing the order changes every key.
     */
    private static String swatchKey(Target swatch) {
        StringBuilder key = new StringBuilder();
        key.append(swatch.mIsExclusive).append("_");
        key.append(swatch.mWeights[2]).append("_").append(swatch.mWeights[1]).append("_");
        key.append(swatch.mLightnessTargets[0]).append("_").append(swatch.mLightnessTargets[1]).append("_").append(swatch.mLightnessTargets[2]).append("_");
        key.append(swatch.mWeights[0]).append("_");
        key.append(swatch.mSaturationTargets[0]).append("_").append(swatch.mSaturationTargets[1]).append("_").append(swatch.mSaturationTargets[2]);
        return key.toString();
    }
}
