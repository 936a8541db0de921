package com.mivorio.dev476632.app660591;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/** Theme look-ups and colour arithmetic for the screens. */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /** Grids get more columns in landscape, so that a tile keeps its upright width. */
    static boolean shouldAdjustSpanCount(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /** The screen's width in pixels as the device is held upright (its shorter side). */
    static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The shorter side, so it is the same in either orientation; e.g. 1920×1080 gives 1080.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    /** The colour a theme attribute holds. */
    static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    /** The resource (e.g. a style) a theme attribute refers to, or 0 when it is unset. */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // References aren't followed here, so data holds the resource id itself rather than what
        // it points to.
        if (context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE) {
            return value.data;
        }
        return 0;
    }

    /** The primary text colour of a theme (overlay). */
    static int getThemeTextColor(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        // A copy of the context's theme, so applying the style leaves the context's own theme
        // unchanged.
        theme.setTo(context.getTheme());
        theme.applyStyle(themeResId, true);
        TypedArray styledAttributes = theme.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        // White when the theme gives no primary text colour.
        int color = styledAttributes.getColor(0, Color.WHITE);
        styledAttributes.recycle();
        return color;
    }

    /** The colour of an active control: the given colour, slightly translucent. */
    static int adjustColor(int color) {
        // Keeps the RGB and sets alpha to 0xdf (223 of 255); e.g. 0xff336699 becomes 0xdf336699.
        return (color & 0x00ffffff) | 0xdf000000;
    }

    /** The colour of an inactive control: halfway between the two, at half their opacity. */
    static int blendColors(int color1, int color2) {
        // Alpha is the sum over 4, half the average: two opaque colours (255 each) give 127.
        return Color.argb((Color.alpha(color1) + Color.alpha(color2)) / 4,
                (Color.red(color1) + Color.red(color2)) / 2,
                (Color.green(color1) + Color.green(color2)) / 2,
                (Color.blue(color1) + Color.blue(color2)) / 2);
    }
}
