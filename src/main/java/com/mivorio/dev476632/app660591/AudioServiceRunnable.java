/*
 * Captures a service and a key string so that a later run() hands that key to the service's
 * handleKey.
 */
package com.mivorio.dev476632.app660591;

final class AudioServiceRunnable implements Runnable {
    final AudioService service;
    final String key;

    AudioServiceRunnable(AudioService service, String key) {
        this.service = service;
        this.key = key;
    }

    @Override
    public final void run() {
        this.service.handleKey(this.key);
    }
}
