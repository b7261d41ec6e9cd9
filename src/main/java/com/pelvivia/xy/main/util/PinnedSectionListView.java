/*
 * Draws a copy of the section header that owns the topmost visible row over the top of the list
 * after the normal children are drawn, so the header stays visible while its section scrolls. Each
 * dispatchDraw walks back from the first visible position to the nearest header, fetches that
 * header's view from the adapter only when the header position changes, then measures and lays it
 * out by hand. Before drawing, it looks for the next visible header and shifts the pinned copy up
 * by however much the two overlap. The pinned view and its position are kept between frames.
 */
package com.pelvivia.xy.main.util;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView that keeps the section header of its first visible row pinned at the top; the next
 * header pushes it up as it arrives.
 */
public class PinnedSectionListView extends ListView {

    /**
     * Adapters must implement this for pinning to happen; any other adapter leaves the list
     * drawing normally.
     */
    public interface PinnedSectionAdapter extends ListAdapter {
        /** Whether rows of this view type are section headers. */
        boolean isSectionHeader(int viewType);
    }

    /**
     * Cached header view, drawn directly onto the canvas and never added as a child; it is reused
     * while the pinned position stays the same.
     */
    private View pinnedView;
    /**
     * Adapter position of the cached header, or -1 before any header has been pinned.
     */
    private int pinnedPosition = -1;

    public PinnedSectionListView(Context context) {
        super(context);
    }

    public PinnedSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        ListAdapter adapter = getAdapter();
        if (!(adapter instanceof PinnedSectionAdapter) || getChildCount() == 0) {
            return;
        }
        PinnedSectionAdapter sections = (PinnedSectionAdapter) adapter;
        int first = getFirstVisiblePosition();
        int header = first;
        // Walks backwards from the first visible row until it reaches a header type; header ends
        // at -1 if no header precedes the first row.
        while (header >= 0 && !sections.isSectionHeader(sections.getItemViewType(header))) {
            header--;
        }
        // Nothing is pinned when no header exists above, or when the first visible row is itself
        // the header and its top edge has not yet scrolled above the list's top.
        if (header < 0 || (header == first && getChildAt(0).getTop() >= 0)) {
            return;
        }
        // A new header view is fetched only when the owning header changes, so scrolling within
        // one section reuses the cached view.
        if (header != pinnedPosition || pinnedView == null) {
            pinnedView = sections.getView(header, header == pinnedPosition ? pinnedView : null, this);
            pinnedPosition = header;
        }
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        // The view is not a child, so it gets an exact width (the list width minus horizontal
        // padding) and an unbounded height, then is laid out at the origin.
        pinnedView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        pinnedView.layout(0, 0, width, pinnedView.getMeasuredHeight());

        // The next header, when it reaches the pinned one, pushes it up.
        int offset = 0;
        // Starts at child 1 because child 0 belongs to the pinned section; the position check
        // skips children past the adapter's last item.
        for (int i = 1; i < getChildCount(); i++) {
            int position = first + i;
            if (position < adapter.getCount() && sections.isSectionHeader(sections.getItemViewType(position))) {
                // Offset is zero until the next header's top rises above the pinned view's bottom,
                // for example a 40 px tall pinned view and a next header at top 25 gives -15,
                // lifting the pinned copy 15 px.
                offset = Math.min(0, getChildAt(i).getTop() - pinnedView.getMeasuredHeight());
                break;
            }
        }
        canvas.save();
        // Padding is applied here because the view was laid out at 0,0; the offset lifts it as the
        // next header arrives.
        canvas.translate(getPaddingLeft(), getPaddingTop() + offset);
        pinnedView.draw(canvas);
        canvas.restore();
    }
}
