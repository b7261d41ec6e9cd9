/*
 * A TextView that the constructor styles as a white 11sp centred label with a rounded red
 * background. Its FrameLayout params place it top-right. setTargetView uses the existing
 * FrameLayout parent when there is one; otherwise it swaps the target for a new FrameLayout that
 * holds both. setBadgeGravity and setTargetView both rely on those FrameLayout params.
 */
package com.pelvivia.xy.main.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A small round count or dot laid over a target view: setTargetView wraps the target in a
 * FrameLayout at its place and adds the badge to it at the badge gravity. A count of 0 hides it.
 */
public class BadgeView extends TextView {

    public BadgeView(Context context) {
        this(context, null);
    }

    public BadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.RIGHT | Gravity.TOP;
        setLayoutParams(params);
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        setGravity(Gravity.CENTER);
        int padding = dipToPx(5);
        setPadding(padding, 0, padding, 0);
        // The radius is given in dp and converted with the device density. Calling setBackground
        // later replaces the whole drawable.
        setBackground(9, Color.parseColor("#d3321b"));
    }

    public void setBackground(int dipRadius, int badgeColor) {
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(dipToPx(dipRadius));
        shape.setColor(badgeColor);
        setBackgroundDrawable(shape);
    }

    public void setBadgeCount(int count) {
        setText(String.valueOf(count));
        // Only 0 hides the badge; a negative count is shown as text.
        setVisibility(count == 0 ? View.GONE : View.VISIBLE);
    }

    public void setBadgeGravity(int gravity) {
        // The cast holds only while the params are FrameLayout ones, as the constructor sets them.
        // Params of another layout type throw ClassCastException here.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        params.gravity = gravity;
        setLayoutParams(params);
    }

    public void setTargetView(View target) {
        // Detaches first, because addView throws for a view that already has a parent. A null
        // target leaves the badge detached.
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        if (target == null) {
            return;
        }
        ViewParent parent = target.getParent();
        // A FrameLayout parent already stacks its children, so the badge goes on top there, placed
        // against the parent's bounds rather than the target's. If the target has no parent, the
        // badge stays detached.
        if (parent instanceof FrameLayout) {
            ((FrameLayout) parent).addView(this);
        } else if (parent instanceof ViewGroup) {
            ViewGroup parentGroup = (ViewGroup) parent;
            // The index and params are read before removal, so the container takes the target's
            // place and size in the parent.
            int index = parentGroup.indexOfChild(target);
            ViewGroup.LayoutParams targetParams = target.getLayoutParams();
            parentGroup.removeView(target);
            FrameLayout container = new FrameLayout(getContext());
            container.setLayoutParams(targetParams);
            // The target fills the container, which carries the target's old params, so the layout
            // keeps its look.
            target.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            parentGroup.addView(container, index);
            container.addView(target);
            container.addView(this);
        }
    }

    private int dipToPx(float dip) {
        // Rounds to the nearest pixel. For example, 5dp at density 1.5 gives 7.5+0.5, which is
        // 8px.
        return (int) (dip * getResources().getDisplayMetrics().density + 0.5f);
    }
}
