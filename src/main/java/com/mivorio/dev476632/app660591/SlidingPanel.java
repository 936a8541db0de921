/*
 * A LinearLayout that reads an animation duration from its styled attributes and loads a fade
 * animation when it is built. Its listener sets the panel to GONE whenever an animation it is
 * attached to ends. A parcelable saved state carries a visibility value after the superclass
 * state.
 */
package com.mivorio.dev476632.app660591;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    /**
     * When attached to an animation, this makes the panel disappear once the animation finishes.
     * The start and repeat callbacks do nothing.
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            SlidingPanel.this.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };
    private int duration = 300;
    private boolean animating = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        TypedArray styledAttributes = context.obtainStyledAttributes(attributeSet, Attrs.Styleable.SlidingPanel, 0, 0);
        // Index 0 of the styleable is the duration; it falls back to 300, the same as the field's
        // initial value.
        duration = styledAttributes.getInt(0, 300);
        styledAttributes.recycle();
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    static class SavedState extends View.BaseSavedState {
        /**
         * The creator rebuilds instances through the private Parcel constructor, so reading
         * follows the same order as writeToParcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator() {
            @Override
            public Object createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public Object[] newArray(int size) {
                return new SavedState[size];
            }
        };
        int visibility;

        private SavedState(Parcel in) {
            super(in);
            // The superclass state has to be read first, so visibility comes after it in the
            // parcel.
            visibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            // Written after the superclass state, matching the order the Parcel constructor reads
            // in.
            dest.writeInt(visibility);
        }
    }
}
