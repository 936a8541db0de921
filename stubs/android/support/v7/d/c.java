// Stand-in for the support library's Palette.Target: the saturation (g) and lightness (h) ranges as
// min / target / max, the weights (i) of saturation, lightness and population, and exclusivity (j).
// Targets are equal when their values are, so a deserialised palette still answers for the app's targets.
package android.support.v7.d;

import java.io.Serializable;
import java.util.Arrays;

public class c implements Serializable {
    private static final float VIBRANT_MIN = 0.35f, MUTED_MAX = 0.4f;

    public static final c a = new c(VIBRANT_MIN, 1f, 1f, 0.55f, 0.75f, 1f);
    public static final c b = new c(VIBRANT_MIN, 1f, 1f, 0.3f, 0.5f, 0.7f);
    public static final c c = new c(VIBRANT_MIN, 1f, 1f, 0f, 0.25f, 0.45f);
    public static final c d = new c(0f, 0.3f, MUTED_MAX, 0.55f, 0.75f, 1f);
    public static final c e = new c(0f, 0.3f, MUTED_MAX, 0.3f, 0.5f, 0.7f);
    public static final c f = new c(0f, 0.3f, MUTED_MAX, 0f, 0.25f, 0.45f);

    public float[] g;
    public float[] h;
    public float[] i = {0.25f, 0.5f, 0.25f};
    public boolean j = true;

    public c(float minSaturation, float targetSaturation, float maxSaturation,
             float minLightness, float targetLightness, float maxLightness) {
        g = new float[] {minSaturation, targetSaturation, maxSaturation};
        h = new float[] {minLightness, targetLightness, maxLightness};
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof c)) {
            return false;
        }
        c other = (c) o;
        return j == other.j && Arrays.equals(g, other.g) && Arrays.equals(h, other.h) && Arrays.equals(i, other.i);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new int[] {Arrays.hashCode(g), Arrays.hashCode(h), Arrays.hashCode(i), j ? 1 : 0});
    }
}
