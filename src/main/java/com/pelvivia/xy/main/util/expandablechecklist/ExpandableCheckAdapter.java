/*
 * Multi-choice version of the grouped list, keeping one boolean per child in arrays sized from the
 * groups at construction. A child click flips that child's flag, refreshes the list and reports
 * the number checked and the total to the listener. getSelectedIds turns the flags back into child
 * ids. Group checkboxes are hidden, so selection happens only per child.
 */
package com.pelvivia.xy.main.util.expandablechecklist;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.pelvivia.xy.main.R;

import java.util.ArrayList;

/**
 * 按分组展示课本，可多选；点击子项切换勾选状态并通知选中数量。
 */
public class ExpandableCheckAdapter extends BookGroupAdapter implements ExpandableListView.OnChildClickListener {

    public interface OnSelectionChangedListener {
        void onSelectionChanged(int count, int totalCount);
    }

    /**
     * checked[g][c] mirrors child c of group g; the group and child counts must not change after
     * construction, since the arrays are not resized.
     */
    private boolean[][] checked;
    private OnSelectionChangedListener onSelectionChangedListener;

    public ExpandableCheckAdapter(Context context, ArrayList<BookGroup> groups) {
        super(context, groups);
        this.checked = new boolean[groups.size()][];
        for (int i = 0; i < groups.size(); i++) {
            this.checked[i] = new boolean[groups.get(i).getChildCount()];
        }
    }

    public void setOnSelectionChangedListener(OnSelectionChangedListener listener) {
        this.onSelectionChangedListener = listener;
    }

    public void setChildChecked(int groupPosition, int childPosition, boolean isChecked) {
        // The list is refreshed before the listener runs, so it sees the new count alongside an
        // updated screen.
        checked[groupPosition][childPosition] = isChecked;
        notifyDataSetChanged();
        if (onSelectionChangedListener != null) {
            onSelectionChangedListener.onSelectionChanged(getSelectedCount(), getTotalCount());
        }
    }

    /**
     * Counts every true flag over all groups, whether a group is expanded or not.
     */
    public int getSelectedCount() {
        int count = 0;
        for (boolean[] groupChecked : checked) {
            for (boolean childChecked : groupChecked) {
                if (childChecked) count++;
            }
        }
        return count;
    }

    public ArrayList<Integer> getSelectedIds() {
        ArrayList<Integer> ids = new ArrayList<Integer>();
        for (int i = 0; i < checked.length; i++) {
            for (int j = 0; j < checked[i].length; j++) {
                // Ids come out in group order, then child order, and a duplicate id appears once
                // for each checked child that has it.
                if (checked[i][j]) ids.add(groups.get(i).getChild(j).getId());
            }
        }
        return ids;
    }

    /**
     * Total number of children, taken from the array sizes fixed at construction.
     */
    private int getTotalCount() {
        int count = 0;
        for (boolean[] groupChecked : checked) {
            count += groupChecked.length;
        }
        return count;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // Toggles the clicked child; returning true marks the click as handled.
        setChildChecked(groupPosition, childPosition, !checked[groupPosition][childPosition]);
        return true;
    }

    @Override
    protected boolean isChildChecked(int groupPosition, int childPosition) {
        return checked[groupPosition][childPosition];
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        convertView = super.getGroupView(groupPosition, isExpanded, convertView, parent);
        // The group checkbox from the shared layout is hidden because this adapter only selects
        // children.
        convertView.findViewById(R.id.group_check).setVisibility(View.GONE);
        return convertView;
    }
}
