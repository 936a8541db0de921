package com.mivorio.dev476632.app660591;

/**
 * Implemented by what keeps the cache state of playlist items; its listener hears of every change.
 */
public interface PlaylistUpdateTask {

    interface Listener {
        void onItemStateChanged(String key, CacheItem.Status state);
    }
}
