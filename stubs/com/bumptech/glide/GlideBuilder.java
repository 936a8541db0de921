// Stand-in for the image loader's (Glide 3) GlideBuilder: holds the options a module sets. No loading engine.
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class GlideBuilder {
    public DecodeFormat decodeFormat;
}
