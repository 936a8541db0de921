// Stand-in for the image loader's (Glide 3) BaseTarget: load callbacks a target may override.
package com.bumptech.glide.f.b;

import android.graphics.drawable.Drawable;
import com.bumptech.glide.f.a.c;

public abstract class a<Z> {
    public void a(Drawable placeholder) {
    }

    public void a(Exception e, Drawable errorDrawable) {
    }

    public abstract void a(g cb);

    public abstract void a(Z resource, c<? super Z> animation);
}
