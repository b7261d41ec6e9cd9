// Part of the stand-in for AndroidAutoLayout (com.zhy.autolayout): the layouts remember which of a
// child's sizes were written in px and scale them once before the first measure.
package com.zhy.autolayout;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zhy.autolayout.utils.AutoUtils;

import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;

public class AutoLayoutHelper {
    private static final int[] ATTRS = {
            android.R.attr.textSize,
            android.R.attr.padding, android.R.attr.paddingLeft, android.R.attr.paddingTop,
            android.R.attr.paddingRight, android.R.attr.paddingBottom,
            android.R.attr.layout_width, android.R.attr.layout_height,
            android.R.attr.layout_margin, android.R.attr.layout_marginLeft, android.R.attr.layout_marginTop,
            android.R.attr.layout_marginRight, android.R.attr.layout_marginBottom,
    };
    private static final int[] SORTED = ATTRS.clone();

    static {
        Arrays.sort(SORTED);
    }

    /** px values per attribute (index into ATTRS), -1 where the attribute was not given in px. */
    private static final Map<Object, float[]> INFOS = new WeakHashMap<Object, float[]>();

    /** Remembers the px values of the XML attributes for the layout params made from them. */
    public static void remember(ViewGroup.LayoutParams params, Context context, AttributeSet attrs) {
        float[] values = new float[ATTRS.length];
        Arrays.fill(values, -1);
        TypedArray array = context.obtainStyledAttributes(attrs, SORTED);
        for (int i = 0; i < SORTED.length; i++) {
            TypedValue value = array.peekValue(i);
            if (value != null && value.type == TypedValue.TYPE_DIMENSION
                    && (value.data & TypedValue.COMPLEX_UNIT_MASK) == TypedValue.COMPLEX_UNIT_PX) {
                values[indexOf(SORTED[i])] = TypedValue.complexToFloat(value.data);
            }
        }
        array.recycle();
        INFOS.put(params, values);
    }

    public static float[] infoOf(View view) {
        // The entry is removed as it is read, so each child is scaled at most once, on the first
        // measure after its params were inflated; AndroidAutoLayout's helper instead keeps the
        // info in the layout params and applies it on every measure.
        return INFOS.remove(view.getLayoutParams());
    }

    /** Scales the px values of each child whose layout params were made from XML, once. */
    public static void adjustChildren(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            adjust(child, infoOf(child));
        }
    }

    public static void adjust(View view, float[] values) {
        if (values == null) {
            return;
        }
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (values[6] >= 0) params.width = AutoUtils.getPercentWidthSize((int) values[6]);
        if (values[7] >= 0) params.height = AutoUtils.getPercentHeightSize((int) values[7]);
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
            if (values[8] >= 0) {
                margins.leftMargin = margins.rightMargin = AutoUtils.getPercentWidthSize((int) values[8]);
                margins.topMargin = margins.bottomMargin = AutoUtils.getPercentHeightSize((int) values[8]);
            }
            if (values[9] >= 0) margins.leftMargin = AutoUtils.getPercentWidthSize((int) values[9]);
            if (values[10] >= 0) margins.topMargin = AutoUtils.getPercentHeightSize((int) values[10]);
            if (values[11] >= 0) margins.rightMargin = AutoUtils.getPercentWidthSize((int) values[11]);
            if (values[12] >= 0) margins.bottomMargin = AutoUtils.getPercentHeightSize((int) values[12]);
        }
        int left = view.getPaddingLeft(), top = view.getPaddingTop();
        int right = view.getPaddingRight(), bottom = view.getPaddingBottom();
        if (values[1] >= 0) {
            left = right = AutoUtils.getPercentWidthSize((int) values[1]);
            top = bottom = AutoUtils.getPercentHeightSize((int) values[1]);
        }
        if (values[2] >= 0) left = AutoUtils.getPercentWidthSize((int) values[2]);
        if (values[3] >= 0) top = AutoUtils.getPercentHeightSize((int) values[3]);
        if (values[4] >= 0) right = AutoUtils.getPercentWidthSize((int) values[4]);
        if (values[5] >= 0) bottom = AutoUtils.getPercentHeightSize((int) values[5]);
        view.setPadding(left, top, right, bottom);
        if (values[0] >= 0 && view instanceof TextView) {
            ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, AutoUtils.getPercentWidthSize((int) values[0]));
        }
        view.setLayoutParams(params);
    }

    private static int indexOf(int attr) {
        for (int i = 0; i < ATTRS.length; i++) {
            if (ATTRS[i] == attr) return i;
        }
        return -1;
    }
}
