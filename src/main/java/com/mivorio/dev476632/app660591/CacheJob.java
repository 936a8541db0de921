package com.mivorio.dev476632.app660591;

/** A cache load or save that another thread may cancel. */
public interface CacheJob {
    void cancel();

    boolean isCancelled();
}
