/*
 * Cancel flag for a CacheJob; it is volatile, so a cancel from another thread is seen.
 */
package com.mivorio.dev476632.app660591;

public class CacheCallback implements CacheJob {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
