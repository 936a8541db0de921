/*
 * A GridLayoutManager that widens its column count so each cell stays close to the width a cell
 * would have across the full screen. The span count given first is kept as the baseline. Each time
 * the RecyclerView is attached, a count is recalculated from its current width. If the view has
 * not been measured yet, a one-shot layout listener repeats the calculation once a width exists.
 */
package com.mivorio.dev476632.app660591;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Weak so the manager does not keep a detached RecyclerView alive; an empty reference makes
     * calculateSpanCount return the baseline unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    /**
     * Baseline count: setSpanCount stores the first value it receives while this is zero and never
     * changes it after that.
     */
    protected int spanCount;

    /**
     * Updates the span count on the grid layout manager after the view is drawn
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        /**
         * Defined as an inner class so it can reach the outer calculateSpanCount and the baseline
         * spanCount.
         */
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // It removes itself first, so it adjusts only once per registration.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // The cast assumes the RecyclerView still uses a GridLayoutManager.
            GridLayoutManager gridLayoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            gridLayoutManager.setSpanCount( calculateSpanCount( spanCount ) );
        }
    }

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Calculates an appropriate span count based on the width of the content of the recycler view
     * @param originalSpanCount the original span count set on the grid layout manager
     * @return the updated span count
     */
    protected final int calculateSpanCount(int originalSpanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return originalSpanCount;
        }
        // A width of zero means the view has not been laid out; the listener retries later and the
        // baseline is used for now.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener( new SpanCountUpdater(recyclerView) );
            return originalSpanCount;
        }

        Context context = recyclerView.getContext();
        if ( ThemeUtils.shouldAdjustSpanCount( context) ) {
            int bestSpanCount = originalSpanCount;
            int minError = Integer.MAX_VALUE;
            // Candidates run from the baseline to baseline plus 8.
            int maxTries = 9; // originalSpanCount + # should be considered
            int currentWidth = recyclerView.getWidth();
            int screenWidth = ThemeUtils.getScreenWidth(context);
            // Example: a 1080 px screen with a baseline of 2 gives a 540 px target; in a 1600 px
            // view, 2 columns miss by 260, 3 columns miss by 7 (533) and 4 miss by 140. The error
            // rose, so the loop stops and returns 3.
            int targetWidth = screenWidth / originalSpanCount;
            int lastError = minError;
            for (int candidateSpanCount = originalSpanCount; candidateSpanCount < originalSpanCount + maxTries; candidateSpanCount++) {
                int error = Math.abs( (currentWidth / candidateSpanCount) - targetWidth );
                if (error < minError) {
                    minError = error;
                    bestSpanCount = candidateSpanCount;
                } else if (error > lastError) {
                    break;
                }
                lastError = error;
            }
            return bestSpanCount;
        } else {
            return originalSpanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        // Uses the stored baseline, not the current count, so repeated attaches do not compound
        // the adjustment.
        setSpanCount( calculateSpanCount( spanCount ) );
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Detached, later calls fall back to the baseline.
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        if (this.spanCount == 0) {
            this.spanCount = spanCount; // the original count, that the adjusted ones are worked out from
        }
    }
}
