// Stand-in for the support library's GridLayoutManager: RecyclerView lays its items out in rows of spanCount
// equal columns. The constructor sets the count through the overridable setSpanCount, as the real one does.
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends LinearLayoutManager {
    private int spanCount = 1;

    public GridLayoutManager(Context context, int spanCount) {
        super(context);
        setSpanCount(spanCount);
    }

    public void setSpanCount(int spanCount) {
        if (spanCount < 1) {
            throw new IllegalArgumentException("Span count should be at least 1. Provided " + spanCount);
        }
        this.spanCount = spanCount;
        if (view != null) {
            view.requestLayout();
        }
    }

    public int getSpanCount() {
        return spanCount;
    }
}
