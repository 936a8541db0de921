// Stand-in for the image loader's (Glide 3) Resource: a() gets the resource, c() recycles it.
package com.bumptech.glide.load.b;

public interface l<Z> {
    Z a();

    void c();
}
