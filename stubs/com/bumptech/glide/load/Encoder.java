// Stand-in for the image loader's (Glide 3) Encoder: a(data, os) writes data to the cache stream, a() is its id.
package com.bumptech.glide.load;

import java.io.OutputStream;

public interface Encoder<D> {
    boolean a(D data, OutputStream os);

    String a();
}
