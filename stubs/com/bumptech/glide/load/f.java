// Stand-in for the image loader's (Glide 3) ResourceEncoder: an Encoder of a resource.
package com.bumptech.glide.load;

import com.bumptech.glide.load.b.l;

public interface f<T> extends Encoder<l<T>> {
}
