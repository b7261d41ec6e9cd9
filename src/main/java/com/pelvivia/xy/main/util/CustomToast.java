package com.pelvivia.xy.main.util;

import android.content.Context;
import android.widget.Toast;

/** A toast of the given text; duration Toast.LENGTH_SHORT or Toast.LENGTH_LONG. */
public class CustomToast {
    private final Toast toast;

    public CustomToast(Context context, String text, int duration) {
        toast = Toast.makeText(context, text, duration == Toast.LENGTH_LONG ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
    }

    public void show() {
        toast.show();
    }

    public void cancel() {
        toast.cancel();
    }
}
