// Stand-in for the image loader's (Glide 3) Util: a(width, height) checks target dimensions.
package com.bumptech.glide.h;

public final class h {
    private static final int SIZE_ORIGINAL = Integer.MIN_VALUE;

    private h() {
    }

    public static boolean a(int width, int height) {
        return valid(width) && valid(height);
    }

    private static boolean valid(int size) {
        return size > 0 || size == SIZE_ORIGINAL;
    }
}
