// Stand-in for the image loader's (Glide 3) GlideAnimation, handed to a target with its resource.
package com.bumptech.glide.f.a;

public interface c<R> {
}
