/*
 * Stand-in for LoadingLayout (ezy.ui.layout, czy1121/loadinglayout), which is not served by Maven
 * Central: a FrameLayout that shows either its content (the children from the layout) or one of
 * three states in their place: loading, empty, error.
 */
package ezy.ui.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class LoadingLayout extends FrameLayout {

    private View loadingView;
    private View emptyView;
    private View errorView;

    public LoadingLayout(Context context) {
        super(context);
    }

    public LoadingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the loading state. */
    public void showLoading() {
        if (loadingView == null) loadingView = addState(new ProgressBar(getContext()));
        show(loadingView);
    }

    /** Shows the empty state. */
    public void showEmpty() {
        if (emptyView == null) emptyView = addState(text("暂无数据"));
        show(emptyView);
    }

    /** Shows the error state. */
    public void showError() {
        if (errorView == null) errorView = addState(text("加载失败"));
        show(errorView);
    }

    /** Shows the content. */
    public void showContent() {
        show(null);
    }

    private TextView text(String text) {
        TextView view = new TextView(getContext());
        view.setText(text);
        return view;
    }

    private View addState(View view) {
        addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return view;
    }

    /** Shows state (null: the content) and hides every other child. */
    private void show(View state) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            boolean isState = child == loadingView || child == emptyView || child == errorView;
            child.setVisibility((state == null ? !isState : child == state) ? VISIBLE : GONE);
        }
    }
}
