// Stand-in for AndroidAutoLayout's AutoUtils (com.zhy.autolayout.utils), under the shortened
// names the app calls: a(int) = getPercentWidthSize, d(int) = getPercentHeightSize,
// e(View) = autoSize(View), a(TextView, int) = autoTextSize(view, base).
package com.zhy.autolayout.c;

import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.zhy.autolayout.AutoLayoutHelper;
import com.zhy.autolayout.b.a;

/** Scales design px values to this screen. */
public class b {
    public static final int BASE_WIDTH = 1;
    public static final int BASE_HEIGHT = 2;

    /** A design width in px scaled by screen width / design width. */
    public static int a(int designPx) {
        a config = a.c();
        if (config.getDesignWidth() == 0) {
            return designPx;
        }
        return designPx * config.getScreenWidth() / config.getDesignWidth();
    }

    /** A design height in px scaled by screen height / design height. */
    public static int d(int designPx) {
        a config = a.c();
        if (config.getDesignHeight() == 0) {
            return designPx;
        }
        return designPx * config.getScreenHeight() / config.getDesignHeight();
    }

    /** Scales the view's px sizes, margins, paddings and text size once. */
    public static void e(View view) {
        AutoLayoutHelper.adjust(view, AutoLayoutHelper.infoOf(view));
    }

    /** Scales the text's current size (in px) by the screen width (or height when base is 2). */
    public static void a(TextView view, int base) {
        float size = view.getTextSize();
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, base == BASE_HEIGHT ? d((int) size) : a((int) size));
    }
}
