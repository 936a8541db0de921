// Stand-in for the support library's Palette Target: the saturation and lightness ranges as
// min / target / max, the weights of saturation, lightness and population, and exclusivity.
// Targets are equal when their values are, so a deserialised palette still answers for the app's targets.
package android.support.v7.graphics;

import java.io.Serializable;
import java.util.Arrays;

public class Target implements Serializable {
    private static final float VIBRANT_MIN = 0.35f, MUTED_MAX = 0.4f;

    public static final Target LIGHT_VIBRANT = new Target(VIBRANT_MIN, 1f, 1f, 0.55f, 0.75f, 1f);
    public static final Target VIBRANT = new Target(VIBRANT_MIN, 1f, 1f, 0.3f, 0.5f, 0.7f);
    public static final Target DARK_VIBRANT = new Target(VIBRANT_MIN, 1f, 1f, 0f, 0.25f, 0.45f);
    public static final Target LIGHT_MUTED = new Target(0f, 0.3f, MUTED_MAX, 0.55f, 0.75f, 1f);
    public static final Target MUTED = new Target(0f, 0.3f, MUTED_MAX, 0.3f, 0.5f, 0.7f);
    public static final Target DARK_MUTED = new Target(0f, 0.3f, MUTED_MAX, 0f, 0.25f, 0.45f);

    public float[] mSaturationTargets;
    public float[] mLightnessTargets;
    /**
     * The support library weighs these 0.24, 0.52 and 0.24, and aims its light and dark targets at
     * lightness 0.74 and 0.26.
     */
    public float[] mWeights = {0.25f, 0.5f, 0.25f};
    public boolean mIsExclusive = true;

    public Target(float minSaturation, float targetSaturation, float maxSaturation,
             float minLightness, float targetLightness, float maxLightness) {
        mSaturationTargets = new float[] {minSaturation, targetSaturation, maxSaturation};
        mLightnessTargets = new float[] {minLightness, targetLightness, maxLightness};
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Target)) {
            return false;
        }
        Target other = (Target) o;
        return mIsExclusive == other.mIsExclusive && Arrays.equals(mSaturationTargets, other.mSaturationTargets)
                && Arrays.equals(mLightnessTargets, other.mLightnessTargets) && Arrays.equals(mWeights, other.mWeights);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new int[] {Arrays.hashCode(mSaturationTargets), Arrays.hashCode(mLightnessTargets),
                Arrays.hashCode(mWeights), mIsExclusive ? 1 : 0});
    }
}
