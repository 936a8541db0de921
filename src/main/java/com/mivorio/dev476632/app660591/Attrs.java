package com.mivorio.dev476632.app660591;

/** The attributes the app's own views read. */
final class Attrs {
    private Attrs() {
    }

    static final class Styleable {
        /** Index 0: the icon's tint (a colour or a colour state list). */
        static final int[] TintableImageView = {R.attr.tint};
        /** Index 0: the fade's duration in ms. */
        static final int[] SlidingPanel = {android.R.attr.duration};

        private Styleable() {
        }
    }
}
