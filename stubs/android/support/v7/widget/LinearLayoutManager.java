// Stand-in for the support library's LinearLayoutManager: RecyclerView lays its items out in a vertical column.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    public LinearLayoutManager(Context context) {
    }

    public void scrollToPosition(int position) {
        if (view != null) {
            view.scrollToItem(position);
        }
    }

    public int findFirstCompletelyVisibleItemPosition() {
        return view == null ? RecyclerView.NO_POSITION : view.findFirstCompletelyVisible();
    }
}
