// Stand-in for the support library's RecyclerView: a plain ViewGroup without recycling (the app's lists are
// small). It creates and binds a view holder for every adapter position, lays them out as its layout manager
// says (a column, or a grid of spanCount columns), rebinds on notifyDataSetChanged, and scrolls vertically (by
// dragging, or to a position through the layout manager).
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class RecyclerView extends ViewGroup {
    public static final int NO_POSITION = -1;

    private Adapter adapter;
    private LayoutManager layout;
    private final Recycler recycler = new Recycler();
    private int contentHeight;
    private int pendingScroll = NO_POSITION;
    private final int touchSlop;
    private float lastY;
    private boolean dragging;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setHasFixedSize(boolean hasFixedSize) {
        // only an optimisation hint in the real library; every change is laid out again here
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        if (layout != null) {
            if (isAttachedToWindow()) {
                layout.onDetachedFromWindow(this, recycler);
            }
            layout.view = null;
        }
        layout = layoutManager;
        if (layout != null) {
            layout.view = this;
            if (isAttachedToWindow()) {
                layout.onAttachedToWindow(this);
            }
        }
        requestLayout();
    }

    public LayoutManager getLayoutManager() {
        return layout;
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.view = null;
        }
        removeAllViews();
        this.adapter = adapter;
        if (adapter != null) {
            adapter.view = this;
        }
        bindAll();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    /**
     * The flag is ignored: this always acts as setAdapter and removes every child view, whereas
     * the library can keep the existing views for the new adapter.
     */
    public void swapAdapter(Adapter adapter, boolean removeAndRecycleExistingViews) {
        setAdapter(adapter);
    }

    /**
     * A view without this stub's layout params gives null here, while the library throws for a
     * view that is not its direct child.
     */
    public ViewHolder getChildViewHolder(View child) {
        ViewGroup.LayoutParams params = child.getLayoutParams();
        return params instanceof LayoutParams ? ((LayoutParams) params).holder : null;
    }

    public int getChildLayoutPosition(View child) {
        ViewHolder holder = getChildViewHolder(child);
        return holder == null ? NO_POSITION : holder.position;
    }

    /** Creates (when the view type changed) and binds a holder for each adapter position, in that order. */
    void bindAll() {
        int count = adapter == null ? 0 : adapter.getItemCount();
        for (int i = 0; i < count; i++) {
            int type = adapter.getItemViewType(i);
            ViewHolder holder = i < getChildCount() ? getChildViewHolder(getChildAt(i)) : null;
            if (holder == null || holder.viewType != type) {
                if (holder != null) {
                    holder.position = NO_POSITION;
                    removeViewAt(i);
                }
                holder = adapter.onCreateViewHolder(this, type);
                holder.viewType = type;
                ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
                LayoutParams lp = params instanceof LayoutParams ? (LayoutParams) params
                        : params == null ? generateDefaultLayoutParams() : generateLayoutParams(params);
                lp.holder = holder;
                addView(holder.itemView, i, lp);
            }
            holder.position = i;
            adapter.onBindViewHolder(holder, i);
        }
        for (int i = getChildCount() - 1; i >= count; i--) {
            getChildViewHolder(getChildAt(i)).position = NO_POSITION;
            removeViewAt(i);
        }
        requestLayout();
        invalidate();
    }

    private int spanCount() {
        return layout instanceof GridLayoutManager ? ((GridLayoutManager) layout).getSpanCount() : 1;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        if (layout == null) {
            super.onMeasure(widthSpec, heightSpec);
            return;
        }
        int spans = spanCount();
        int widthMode = MeasureSpec.getMode(widthSpec);
        int cell = Math.max(0, MeasureSpec.getSize(widthSpec) - getPaddingLeft() - getPaddingRight()) / spans;
        int cellSpec = MeasureSpec.makeMeasureSpec(cell, widthMode == MeasureSpec.UNSPECIFIED ? widthMode
                : spans > 1 ? MeasureSpec.EXACTLY : widthMode);
        int heightFree = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int rowWidth = 0, maxWidth = 0, rowHeight = 0, height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int horizontal = lp.leftMargin + lp.rightMargin;
            int vertical = lp.topMargin + lp.bottomMargin;
            child.measure(getChildMeasureSpec(cellSpec, horizontal, lp.width),
                    getChildMeasureSpec(heightFree, vertical, lp.height));
            rowWidth += child.getMeasuredWidth() + horizontal;
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight() + vertical);
            if (i % spans == spans - 1 || i == getChildCount() - 1) {
                maxWidth = Math.max(maxWidth, rowWidth);
                height += rowHeight;
                rowWidth = 0;
                rowHeight = 0;
            }
        }
        contentHeight = height + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(maxWidth + getPaddingLeft() + getPaddingRight(), widthSpec),
                resolveSize(contentHeight, heightSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (layout == null) {
            return;
        }
        int spans = spanCount();
        int cell = Math.max(0, getWidth() - getPaddingLeft() - getPaddingRight()) / spans;
        int top = getPaddingTop();
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int left = getPaddingLeft() + (i % spans) * cell + lp.leftMargin;
            int childTop = top + lp.topMargin;
            child.layout(left, childTop, left + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
            if (i % spans == spans - 1) {
                top += rowHeight;
                rowHeight = 0;
            }
        }
        applyScroll();
    }

    /** Scrolls so that the item at the position is at the top, as far as the content allows (after layout). */
    void scrollToItem(int position) {
        pendingScroll = position;
        if (isLaidOut() && !isLayoutRequested()) {
            applyScroll();
        }
    }

    private void applyScroll() {
        int position = pendingScroll;
        pendingScroll = NO_POSITION;
        if (position >= 0 && position < getChildCount()) {
            View child = getChildAt(position);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            scrollTo(0, child.getTop() - lp.topMargin - getPaddingTop());
        } else {
            scrollTo(0, getScrollY());
        }
    }

    @Override
    public void scrollTo(int x, int y) {
        // Clamps y to the content and ignores x; the library's RecyclerView ignores scrollTo
        // altogether and only logs a warning, scrolling instead through scrollBy or
        // scrollToPosition.
        super.scrollTo(0, Math.max(0, Math.min(y, contentHeight - getHeight())));
    }

    /** The first item whose bounds (with margins) lie wholly inside the visible area, or NO_POSITION. */
    int findFirstCompletelyVisible() {
        int start = getScrollY() + getPaddingTop();
        int end = getScrollY() + getHeight() - getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            if (child.getTop() - lp.topMargin >= start && child.getBottom() + lp.bottomMargin <= end) {
                return getChildLayoutPosition(child);
            }
        }
        return NO_POSITION;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return drag(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        drag(event);
        return true;
    }

    /**
     * Only drags are handled: there is no fling, overscroll or nested scrolling as in the library,
     * and lifting the finger stops the scroll at once.
     */
    private boolean drag(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = lastY - event.getY();
                if (!dragging && Math.abs(dy) > touchSlop) {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (dragging) {
                    scrollTo(0, getScrollY() + (int) dy);
                    lastY = event.getY();
                }
                break;
            default:
                dragging = false;
        }
        return dragging;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (layout != null) {
            layout.onAttachedToWindow(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (layout != null) {
            layout.onDetachedFromWindow(this, recycler);
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams params) {
        return params instanceof LayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams params) {
        return params instanceof MarginLayoutParams ? new LayoutParams((MarginLayoutParams) params)
                : new LayoutParams(params);
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        RecyclerView view;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        /**
         * Rebinds every item at once on the calling thread; the library only marks the data as
         * changed and rebinds in its next layout pass.
         */
        public final void notifyDataSetChanged() {
            if (view != null) {
                view.bindAll();
            }
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = NO_POSITION;
        int viewType;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }

        /** The adapter position this holder is bound to, or NO_POSITION once it is no longer shown. */
        public final int getAdapterPosition() {
            return position;
        }
    }

    /**
     * Lays out nothing here: RecyclerView places the children itself and reads only
     * GridLayoutManager's span count, whereas in the library the layout manager does the layout.
     */
    public abstract static class LayoutManager {
        RecyclerView view;

        public void onAttachedToWindow(RecyclerView view) {
        }

        public void onDetachedFromWindow(RecyclerView view, Recycler recycler) {
        }
    }

    public static class LayoutParams extends ViewGroup.MarginLayoutParams {
        ViewHolder holder;

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(MarginLayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }

    /** Opaque here: nothing is recycled. */
    public static final class Recycler {
    }

    /** Opaque here: nothing hands it on. */
    public static class State {
    }

    /**
     * Nothing in this stub calls these hooks, so decorations add no item offsets and draw nothing,
     * unlike the library.
     */
    public abstract static class ItemDecoration {
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
        }

        public void onDraw(Canvas c, RecyclerView parent, State state) {
        }
    }
}
