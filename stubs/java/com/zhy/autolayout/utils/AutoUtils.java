// Stand-in for AndroidAutoLayout's AutoUtils (com.zhy.autolayout.utils), with the members the
// app calls: getPercentWidthSize(int), getPercentHeightSize(int), autoSize(View) and
// autoTextSize(view, base).
package com.zhy.autolayout.utils;

import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.zhy.autolayout.AutoLayoutHelper;
import com.zhy.autolayout.config.AutoLayoutConifg;

/** Scales design px values to this screen. */
public class AutoUtils {
    public static final int BASE_WIDTH = 1;
    public static final int BASE_HEIGHT = 2;

    /** A design width in px scaled by screen width / design width. */
    public static int getPercentWidthSize(int designPx) {
        AutoLayoutConifg config = AutoLayoutConifg.getInstance();
        if (config.getDesignWidth() == 0) {
            return designPx;
        }
        return designPx * config.getScreenWidth() / config.getDesignWidth();
    }

    /** A design height in px scaled by screen height / design height. */
    public static int getPercentHeightSize(int designPx) {
        AutoLayoutConifg config = AutoLayoutConifg.getInstance();
        if (config.getDesignHeight() == 0) {
            return designPx;
        }
        return designPx * config.getScreenHeight() / config.getDesignHeight();
    }

    /** Scales the view's px sizes, margins, paddings and text size once. */
    public static void autoSize(View view) {
        AutoLayoutHelper.adjust(view, AutoLayoutHelper.infoOf(view));
    }

    /** Scales the text's current size (in px) by the screen width (or height when base is 2). */
    public static void autoTextSize(TextView view, int base) {
        float size = view.getTextSize();
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, base == BASE_HEIGHT ? getPercentHeightSize((int) size) : getPercentWidthSize((int) size));
    }
}
