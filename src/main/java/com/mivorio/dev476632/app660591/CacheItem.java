package com.mivorio.dev476632.app660591;

/**
 * One entry of an {@link AudioCacheMap}: where a remote audio file is cached and what happens to it.
 */
public class CacheItem {

    /** Download and playback states of a cached item. */
    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean cached;
    public Status status = Status.NONE;
    public String filename = "";
    public String path = "";
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.cached = cached;
        item.status = status;
        item.filename = filename;
        item.path = path;
        item.progress = progress;
        return item;
    }
}
