/*
 * Stand-in for PullLoadMoreRecyclerView (com.wuxiaolong.pullloadmorerecyclerview), which is not
 * served by Maven Central: a RecyclerView under a refresh indicator. Pulling the list down from
 * its top asks the listener to refresh; scrolling to the end asks it to load more while push
 * refresh is enabled.
 */
package com.wuxiaolong.pullloadmorerecyclerview;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

public class PullLoadMoreRecyclerView extends LinearLayout {

    /**
     * onRefresh() = pulled down, onLoadMore() = scrolled to the end.
     */
    public interface PullLoadMoreListener {
        void onRefresh();

        void onLoadMore();
    }

    private final ProgressBar refreshIndicator;
    private final RecyclerView recyclerView;
    private final float pullDistance;
    private PullLoadMoreListener listener;
    private boolean pushRefreshEnable = true;
    private boolean refreshing;
    private boolean loadingMore;
    private float downY;
    private boolean pullFromTop;

    public PullLoadMoreRecyclerView(Context context) {
        this(context, null);
    }

    public PullLoadMoreRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        pullDistance = 64 * getResources().getDisplayMetrics().density;
        refreshIndicator = new ProgressBar(context);
        refreshIndicator.setVisibility(GONE);
        LayoutParams indicatorParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        indicatorParams.gravity = Gravity.CENTER_HORIZONTAL;
        addView(refreshIndicator, indicatorParams);
        recyclerView = new RecyclerView(context);
        addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                if (dy <= 0 || !pushRefreshEnable || loadingMore || refreshing || listener == null
                        || view.canScrollVertically(1)) {
                    return;
                }
                loadingMore = true;
                listener.onLoadMore();
            }
        });
    }

    /**
     * Watches every gesture before the list gets it: a release further than pullDistance below
     * where a touch started on the list's top starts a refresh.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                pullFromTop = !recyclerView.canScrollVertically(-1);
                break;
            case MotionEvent.ACTION_UP:
                if (pullFromTop && event.getY() - downY > pullDistance && !refreshing && listener != null) {
                    refreshing = true;
                    refreshIndicator.setVisibility(VISIBLE);
                    listener.onRefresh();
                }
                pullFromTop = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                pullFromTop = false;
                break;
        }
        // keeps receiving the gesture even when the list does not take it
        return super.dispatchTouchEvent(event) || event.getActionMasked() == MotionEvent.ACTION_DOWN;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public void setGridLayout(int spanCount) {
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), spanCount));
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        recyclerView.setAdapter(adapter);
    }

    public void setPushRefreshEnable(boolean enable) {
        pushRefreshEnable = enable;
    }

    public void setOnPullLoadMoreListener(PullLoadMoreListener listener) {
        this.listener = listener;
    }

    /**
     * Ends a refresh or a load-more: the refresh indicator goes away.
     */
    public void setPullLoadMoreCompleted() {
        refreshing = false;
        loadingMore = false;
        refreshIndicator.setVisibility(GONE);
    }
}
