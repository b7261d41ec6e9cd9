package com.pelvivia.xy.main.core.common;

import android.text.Layout;
import android.text.StaticLayout;
import android.widget.TextView;

/**
 * Measures a TextView's text with its own paint.
 */
public class TextMeasureUtil {

    /** Width of the text on one line. */
    public static float getTextWidth(TextView textView) {
        return textView.getPaint().measureText(textView.getText().toString());
    }

    /** Height of the text wrapped at maxWidth pixels, with the view's line spacing. */
    public static int getTextViewHeight(TextView textView, int maxWidth) {
        StaticLayout layout = new StaticLayout(textView.getText(), textView.getPaint(), Math.max(0, maxWidth),
                Layout.Alignment.ALIGN_NORMAL, textView.getLineSpacingMultiplier(), textView.getLineSpacingExtra(), false);
        return layout.getHeight();
    }
}
