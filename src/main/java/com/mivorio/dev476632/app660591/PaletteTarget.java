/*
 * Glide target that takes a decoded Palette and hands it to a PaletteCallback instead of showing
 * anything. It always asks Glide for the original size, so no view or override call is needed to
 * size the load.
 */
package com.mivorio.dev476632.app660591;

import android.graphics.drawable.Drawable;
import android.support.v7.graphics.Palette;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.BaseTarget;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.util.Util;

public final class PaletteTarget extends BaseTarget {

    private final int width;
    private final int height;

    /**
     * Package-visible so it can be replaced or cleared; with a null callback a finished load is
     * dropped.
     */
    PaletteCallback callback;

    public PaletteTarget(PaletteCallback listener) {
        this(listener, (byte) 0);
    }

    private PaletteTarget(PaletteCallback listener, byte nothing) {
        callback = listener;
        // Both dimensions are fixed at SIZE_ORIGINAL, which the check in getSize accepts, so that
        // check cannot throw here and Glide decodes at full size.
        width = Target.SIZE_ORIGINAL;
        height = Target.SIZE_ORIGINAL;
    }

    @Override
    public void onLoadStarted(Drawable placeholder) {
        super.onLoadStarted(placeholder);
    }

    @Override
    public void getSize(SizeReadyCallback cb) {
        if (!Util.isValidDimensions(width, height)) {
            throw new IllegalArgumentException("Width and height must both be > 0 or Target#SIZE_ORIGINAL, but given"
                    + " width: " + width + " and height: " + height + ", either provide dimensions in the constructor"
                    + " or call override()");
        }
        cb.onSizeReady(width, height);
    }

    @Override
    public void onLoadFailed(Exception e, Drawable errorDrawable) {
        super.onLoadFailed(e, errorDrawable);
    }

    @Override
    public void onResourceReady(Object resource, GlideAnimation transition) {
        // The cast assumes the load produced a Palette; any other resource type throws
        // ClassCastException here.
        Palette palette = (Palette) resource;
        if (callback != null) {
            callback.onPalette(palette);
        }
    }

}
