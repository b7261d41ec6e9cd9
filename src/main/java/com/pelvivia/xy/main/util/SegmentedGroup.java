package com.pelvivia.xy.main.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.TextViewCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.pelvivia.xy.main.R;

/**
 * A RadioGroup drawn as a row of joined segments: the checked button is filled with the tint
 * colour, the others are outlined in it.
 */
public class SegmentedGroup extends RadioGroup {

    private final int tintColor;
    private final int strokeWidth;
    private final float cornerRadius;

    public SegmentedGroup(Context context) {
        this(context, null);
        setOrientation(HORIZONTAL);
    }

    public SegmentedGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        tintColor = ContextCompat.getColor(context, R.color.segmented_tint);
        strokeWidth = getResources().getDimensionPixelSize(R.dimen.segmented_stroke_width);
        cornerRadius = getResources().getDimension(R.dimen.segmented_corner_radius);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        updateBackground();
    }

    /**
     * Adds a segment with the given text at position index.
     */
    public void addButton(Context context, int index, String text) {
        RadioButton button = new RadioButton(context);
        button.setId(View.generateViewId());
        button.setButtonDrawable(null);
        button.setGravity(Gravity.CENTER);
        button.setText(text);
        addView(button, index, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    /**
     * When true, each segment's text shrinks (in px steps) from its set size to fit the segment.
     */
    public void setTextSizeAutoSizeByPx(boolean autoSize) {
        for (int i = 0; i < getChildCount(); i++) {
            if (!(getChildAt(i) instanceof TextView)) continue;
            TextView button = (TextView) getChildAt(i);
            if (autoSize) {
                int maxSize = Math.max(2, (int) button.getTextSize());
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(button, 1, maxSize, 1, TypedValue.COMPLEX_UNIT_PX);
            } else {
                TextViewCompat.setAutoSizeTextTypeWithDefaults(button, TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE);
            }
        }
    }

    /**
     * Gives every visible segment its background and text colours; the first and the last get
     * rounded outer corners. Call it after segments are added, removed or hidden.
     */
    public void updateBackground() {
        int count = 0;
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i).getVisibility() != GONE) count++;
        }
        int position = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            float left = position == 0 ? cornerRadius : 0;
            float right = position == count - 1 ? cornerRadius : 0;
            float[] radii = {left, left, right, right, right, right, left, left};

            StateListDrawable background = new StateListDrawable();
            background.addState(new int[]{android.R.attr.state_checked}, segment(radii, tintColor));
            background.addState(new int[]{}, segment(radii, Color.WHITE));
            child.setBackground(background);
            if (child instanceof TextView) {
                ((TextView) child).setTextColor(new ColorStateList(
                        new int[][]{{android.R.attr.state_checked}, {}},
                        new int[]{Color.WHITE, tintColor}));
            }
            // neighbours share one border line
            if (child.getLayoutParams() instanceof MarginLayoutParams) {
                ((MarginLayoutParams) child.getLayoutParams()).leftMargin = position == 0 ? 0 : -strokeWidth;
            }
            position++;
        }
    }

    private GradientDrawable segment(float[] radii, int fillColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadii(radii);
        drawable.setColor(fillColor);
        drawable.setStroke(strokeWidth, tintColor);
        return drawable;
    }
}
