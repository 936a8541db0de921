/*
 * An ImageView that tints its image from a color or color-state-list attribute. The color chosen
 * for the current drawable state is applied as a color filter in SRC_IN mode. The tint is loaded
 * once at construction and reapplied whenever the drawable state changes and the list is stateful.
 */
package com.mivorio.dev476632.app660591;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private ColorStateList tintList = null;
    /**
     * SRC_IN keeps the image's alpha and replaces its color with the tint color.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        loadAttributes(context, attributeSet, 0);
    }

    public TintableImageView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        loadAttributes(context, attributeSet, defStyleAttr);
    }

    private void applyTint() {
        if (tintList != null)
            this.setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
    }

    private void loadAttributes(Context context, AttributeSet attributeSet, int defStyleAttr) {
        // A null context skips attribute loading, so the view stays untinted.
        if (context == null)
            return;

        try {
            TintTypedArray styledAttributes = TintTypedArray.obtainStyledAttributes(context, attributeSet, Attrs.Styleable.TintableImageView, defStyleAttr, 0);
            // A resource reference is resolved through AppCompatResources, so themed color state
            // lists also work on older platforms. A literal color is read straight from the
            // attribute.
            int colorResId = styledAttributes.getResourceId(0, 0);
            if (colorResId != 0) {
                tintList = AppCompatResources.getColorStateList(context, colorResId);
            }
            else {
                // If the attribute is absent this can give null, and applyTint then leaves the
                // image untinted.
                tintList = styledAttributes.getColorStateList(0);
            }
            styledAttributes.recycle();
            applyTint();
        }
        catch (Resources.NotFoundException e) {
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Only stateful lists can change color between states, so a single-color tint is not
        // reapplied on every state change.
        if ((tintList != null) && tintList.isStateful())
            applyTint();
    }
}
