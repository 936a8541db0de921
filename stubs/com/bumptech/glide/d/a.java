// Stand-in for the image loader's (Glide 3) GlideModule: a(builder) applies the module's options.
package com.bumptech.glide.d;

import com.bumptech.glide.GlideBuilder;

public interface a {
    void a(GlideBuilder builder);
}
