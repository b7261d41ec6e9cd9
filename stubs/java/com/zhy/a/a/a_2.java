// Stand-in for hongyang's base-adapter CommonAdapter<T> (com.zhy.adapter.abslistview), under the
// shortened names the app calls: a_2(Context, layoutId, List) and convert as a(c, T, int).
package com.zhy.a.a;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/** A list adapter that inflates one layout per item and lets convert fill its views. */
public abstract class a_2<T> extends BaseAdapter {
    protected Context mContext;
    protected List<T> mDatas;
    protected int mLayoutId;

    public a_2(Context context, int layoutId, List<T> datas) {
        this.mContext = context;
        this.mLayoutId = layoutId;
        this.mDatas = datas;
    }

    @Override
    public int getCount() {
        return mDatas == null ? 0 : mDatas.size();
    }

    @Override
    public T getItem(int position) {
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        c holder = c.a(mContext, convertView, parent, mLayoutId);
        a(holder, getItem(position), position);
        return holder.a();
    }

    /** convert: fills the item's views. */
    protected abstract void a(c holder, T item, int position);
}
