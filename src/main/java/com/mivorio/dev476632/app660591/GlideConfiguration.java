package com.mivorio.dev476632.app660591;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a {
    @Override
    public final void a(GlideBuilder builder) {
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
