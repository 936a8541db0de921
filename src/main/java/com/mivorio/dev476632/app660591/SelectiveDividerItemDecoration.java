/*
 * Draws the theme's list divider between RecyclerView items, but only before items whose
 * ViewHolder reports itself selected, and pads the first and last items. getItemOffsets reserves
 * space for the divider plus padding, and onDraw paints the divider in that orientation. Both ask
 * shouldDrawDivider, so the space that is reserved and the drawing agree item by item. The
 * orientation, padding and header flag are fixed in the constructor and read by both passes.
 */
package com.mivorio.dev476632.app660591;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * ViewHolders that implement this decide one by one whether a divider goes before their item.
     */
    public interface Selectable {
        boolean isSelected();
    }

    private Drawable divider;
    /**
     * Used for holders that do not implement Selectable; it is never assigned in this class, so it
     * stays false.
     */
    private boolean selectedByDefault;
    private int orientation;
    /**
     * When true, position 0 is treated as a header, so the first content item is at position 1.
     */
    private boolean hasHeader;
    private int padding;
    private int edgeOffset;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        // Reads the theme's listDivider drawable, whose intrinsic size sets both the reserved gap
        // and the painted thickness.
        final TypedArray styledAttributes = context.obtainStyledAttributes(attrs, new int[]{
                android.R.attr.listDivider
        });
        divider = styledAttributes.getDrawable(0);
        // The TypedArray goes back to the shared pool once its only value has been read.
        styledAttributes.recycle();
        // Only the two LinearLayoutManager orientations are accepted; any other value throws
        // before any state is set.
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        this.hasHeader = true;
        padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        // The edge offset equals the padding dimension, so the first and last items get that much
        // extra space.
        edgeOffset = padding;
    }

    /**
     * Selectable holders answer for themselves; every other holder falls back to
     * selectedByDefault.
     */
    private boolean shouldDrawDivider(View child, RecyclerView parent) {
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(child);
        if (holder instanceof Selectable) {
            return ((Selectable) holder).isSelected();
        }
        return selectedByDefault;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int start = 0;
        int end = 0;

        int position = parent.getChildLayoutPosition(view);
        parent.getAdapter().getItemCount();
        // This is an else-if, so with two items (header plus one) the single content item is both
        // first and last but only gets the start offset.
        if (position == (hasHeader ? 1 : 0)) {
            start = edgeOffset;
        } else if (position == parent.getAdapter().getItemCount() - 1) {
            end = edgeOffset;
        }

        // Position 0 never gets a divider gap. For a selected item at position 1 with padding 16
        // and a 2px divider, start becomes 16+16=32 and the leading inset is 34.
        if (position > 0 && shouldDrawDivider(view, parent)) {
            start += padding;
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                // The second set call is the one that takes effect: divider thickness plus start
                // leads, end trails.
                outRect.set(0, divider.getIntrinsicHeight() + start, 0, end);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(divider.getIntrinsicWidth() + start, 0, end, 0);
            }
        } else {
            // Items without a divider still get the edge offsets computed above, applied on the
            // axis that matches the orientation.
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, start, 0, end);
            } else {
                outRect.set(start, 0, end, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();
            final int height = divider.getIntrinsicHeight();
            // The loop starts at 1, so the first attached child never has a divider painted above
            // it, matching position 0 getting no gap.
            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (shouldDrawDivider(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Adding the translation rounded to a whole pixel (round-half-up for
                    // non-negative values) makes the divider follow items while they animate. The
                    // top margin is subtracted so it lines up with the outer edge of the item.
                    final int top = (int) (child.getTranslationY() + 0.5f) + child.getTop() - params.topMargin;
                    // The divider spans the parent's width inside its padding and is as tall as
                    // its intrinsic height, starting at the computed top.
                    divider.setBounds(left, top, right, top + height);
                    divider.draw(canvas);
                }
            }
        } else {
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();

            final int childCount = parent.getChildCount();

            final int width = divider.getIntrinsicWidth();
            for (int i = 1; i < childCount; i++) {
                View child = parent.getChildAt(i);
                if (shouldDrawDivider(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Same rule as the vertical case, on the x axis: the left edge comes from the
                    // rounded translation and the left margin.
                    final int left = (int) (child.getTranslationX() + 0.5f) + child.getLeft() - params.leftMargin;
                    divider.setBounds(left, top, left + width, bottom);
                    divider.draw(canvas);
                }
            }
        }
    }

}
