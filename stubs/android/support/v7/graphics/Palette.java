// Stand-in for the support library's Palette: the builder quantises a bitmap's colours into swatches
// with their population, drops those its filters reject, and picks for each target the best swatch
// within the target's saturation and lightness ranges, scored by the target's weights.
package android.support.v7.graphics;

import android.graphics.Bitmap;
import android.graphics.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Palette implements Serializable {
    private static final int MAX_COLORS = 16;
    private static final int MAX_AREA = 160 * 160;

    private final List<Swatch> mSwatches;
    private final Map<Target, Swatch> selected = new HashMap<>();

    Palette(List<Swatch> swatches, List<Target> targets) {
        mSwatches = Collections.unmodifiableList(swatches);
        int maxPopulation = swatches.isEmpty() ? 1 : swatches.get(0).population;
        Set<Swatch> used = new HashSet<>();
        for (Target target : targets) {
            Swatch best = null;
            float bestScore = 0;
            for (Swatch swatch : swatches) {
                float s = swatch.saturation, l = swatch.lightness;
                if (used.contains(swatch) || s < target.mSaturationTargets[0] || s > target.mSaturationTargets[2] || l < target.mLightnessTargets[0] || l > target.mLightnessTargets[2]) {
                    continue;
                }
                float score = target.mWeights[0] * (1 - Math.abs(s - target.mSaturationTargets[1])) + target.mWeights[1] * (1 - Math.abs(l - target.mLightnessTargets[1]))
                        + target.mWeights[2] * swatch.population / maxPopulation;
                if (best == null || score > bestScore) {
                    best = swatch;
                    bestScore = score;
                }
            }
            if (best != null) {
                selected.put(target, best);
                if (target.mIsExclusive) {
                    used.add(best);
                }
            }
        }
    }

    public List<Swatch> getSwatches() {
        return mSwatches;
    }

    // the swatch chosen for the target, or null
    public Swatch getSwatchForTarget(Target target) {
        return selected.get(target);
    }

    public static class Swatch implements Serializable {
        public final int rgb;
        public final int population;
        public final float saturation;
        public final float lightness;

        Swatch(int rgb, int population) {
            this.rgb = rgb;
            this.population = population;
            float r = Color.red(rgb) / 255f, g = Color.green(rgb) / 255f, b = Color.blue(rgb) / 255f;
            float max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b));
            lightness = (max + min) / 2;
            saturation = max == min ? 0 : (max - min) / (1 - Math.abs(max + min - 1));
        }
    }

    public interface Filter {
        boolean allows(Swatch swatch);
    }

    public static class Builder {
        // the filters; by default one that drops near-black and near-white
        private final List<Filter> mFilters = new ArrayList<>();
        private final Bitmap bitmap;
        private final List<Target> targets = new ArrayList<>(Arrays.asList(Target.LIGHT_VIBRANT, Target.VIBRANT,
                Target.DARK_VIBRANT, Target.LIGHT_MUTED, Target.MUTED, Target.DARK_MUTED));

        public Builder(Bitmap bitmap) {
            this.bitmap = bitmap;
            mFilters.add(swatch -> swatch.lightness > 0.05f && swatch.lightness < 0.95f);
        }

        public Builder clearFilters() {
            mFilters.clear();
            return this;
        }

        public Builder clearTargets() {
            targets.clear();
            return this;
        }

        public Builder addTarget(Target target) {
            if (!targets.contains(target)) {
                targets.add(target);
            }
            return this;
        }

        public Palette generate() {
            int width = bitmap.getWidth(), height = bitmap.getHeight();
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            // Pixels are sampled every step in each direction, so 640×640 gives 409600 / 25600 =
            // 16 and a step of 4, while the support library scales the bitmap to an area of
            // 112×112.
            int step = Math.max(1, (int) Math.sqrt((double) width * height / MAX_AREA));
            // 4 bits a channel: per box the pixel count and the channel sums
            Map<Integer, long[]> boxes = new HashMap<>();
            for (int y = 0; y < height; y += step) {
                for (int x = 0; x < width; x += step) {
                    int p = pixels[y * width + x];
                    if (Color.alpha(p) < 128) {
                        continue;
                    }
                    int r = Color.red(p), g = Color.green(p), b = Color.blue(p);
                    // Colours are grouped in fixed 4-bit cells and averaged per cell, while the
                    // support library quantises to 5 bits a channel and splits the colours by
                    // median cut.
                    long[] box = boxes.computeIfAbsent((r >> 4) << 8 | (g >> 4) << 4 | b >> 4, k -> new long[4]);
                    box[0]++;
                    box[1] += r;
                    box[2] += g;
                    box[3] += b;
                }
            }
            List<Swatch> swatches = new ArrayList<>();
            for (long[] box : boxes.values()) {
                Swatch swatch = new Swatch(Color.rgb((int) (box[1] / box[0]), (int) (box[2] / box[0]), (int) (box[3] / box[0])), (int) box[0]);
                if (mFilters.stream().allMatch(filter -> filter.allows(swatch))) {
                    swatches.add(swatch);
                }
            }
            swatches.sort((s1, s2) -> s2.population - s1.population);
            return new Palette(new ArrayList<>(swatches.subList(0, Math.min(MAX_COLORS, swatches.size()))), targets);
        }
    }
}
