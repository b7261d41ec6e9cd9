// Stand-in for hongyang's base-adapter ViewHolder (com.zhy.adapter.abslistview), under the
// shortened names the app calls: a(id, text) = setText, a(id) = getView, a() = getConvertView.
package com.zhy.a.a;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Holds an item view and caches the views looked up in it. */
public class c {
    private final SparseArray<View> views = new SparseArray<View>();
    private final View convertView;

    private c(View convertView) {
        this.convertView = convertView;
        convertView.setTag(this);
    }

    /** get: reuses the holder of a recycled view, or inflates the layout. */
    public static c a(Context context, View convertView, ViewGroup parent, int layoutId) {
        if (convertView != null && convertView.getTag() instanceof c) {
            return (c) convertView.getTag();
        }
        return new c(LayoutInflater.from(context).inflate(layoutId, parent, false));
    }

    @SuppressWarnings("unchecked")
    public <V extends View> V a(int viewId) {
        View view = views.get(viewId);
        if (view == null) {
            view = convertView.findViewById(viewId);
            views.put(viewId, view);
        }
        return (V) view;
    }

    public c a(int viewId, String text) {
        TextView view = a(viewId);
        view.setText(text);
        return this;
    }

    public View a() {
        return convertView;
    }
}
