/*
 * Holds a list of items for a RecyclerView adapter and supplies the item count, lookup by position
 * and slots for click and long-click listeners. Subclasses still create and bind view holders and
 * decide when to call the listeners.
 */
package com.pelvivia.xy.main.pay;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseListAdapter<D, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    protected final Context context;
    /**
     * The adapter's own list. setItems and addItems copy elements into it rather than keep the
     * caller's list, so later changes to the caller's list are not seen.
     */
    private List<D> items = new ArrayList<>();
    protected OnItemClickListener onItemClickListener;
    protected OnItemLongClickListener onItemLongClickListener;

    public BaseListAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    //获得集合中的指定item
    public D getItem(int position) {
        return items.get(position);
    }

    //获得集合
    public List<D> getItems() {
        // Returns the backing list itself, so changes made through it reach the adapter without
        // notifyDataSetChanged being called.
        return items;
    }

    //设置集合
    public void setItems(List<D> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    //将新的集合添加到旧的集合肚子里
    public void addItems(List<D> items) {
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    //设置监听事件
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        this.onItemLongClickListener = listener;
    }

    //点击事件接口
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    //长按事件接口
    public interface OnItemLongClickListener {
        void onItemLongClick(int position);
    }

}
