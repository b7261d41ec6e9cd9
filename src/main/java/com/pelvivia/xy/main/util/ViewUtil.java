/*
 * Returns the view with the given id below root, cast to the caller's expected type.
 */
package com.pelvivia.xy.main.util;

import android.view.View;

/** Typed view lookup. */
public class ViewUtil {
    @SuppressWarnings("unchecked")
    public static <T extends View> T findView(View root, int id) {
        return (T) root.findViewById(id);
    }
}
