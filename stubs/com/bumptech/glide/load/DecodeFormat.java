// Stand-in for the image loader's (Glide 3) DecodeFormat: the bitmap format decoders should prefer.
package com.bumptech.glide.load;

public enum DecodeFormat {
    PREFER_ARGB_8888
}
