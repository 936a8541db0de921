/*
 * Hands bound clients a weak reference to the service; get() returns null once the service has
 * been collected.
 */
package com.mivorio.dev476632.app660591;

import android.app.Service;
import android.os.Binder;
import java.lang.ref.WeakReference;

public class AudioServiceBinder<T extends Service> extends Binder {
    public final WeakReference<T> service;

    public AudioServiceBinder(T service) {
        this.service = new WeakReference<>(service);
    }
}
