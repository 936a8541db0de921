// Stand-in for the image loader's (Glide 3) SizeReadyCallback: a(width, height) reports the target's size.
package com.bumptech.glide.f.b;

public interface g {
    void a(int width, int height);
}
