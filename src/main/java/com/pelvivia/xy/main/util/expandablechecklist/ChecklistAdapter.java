/*
 * Single-choice version of the grouped list: at most one item is checked, either a child or a
 * whole group, with -1 as the child position for a group. State changes only through setChecked,
 * which refreshes the list; the group checkbox does not change state itself but reports the group
 * to OnChildCheckedListener, which can then call setChecked.
 */
package com.pelvivia.xy.main.util.expandablechecklist;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.pelvivia.xy.main.R;

import java.util.ArrayList;

/**
 * 单选的分组目录：勾选一个分组（子项位置 -1）或一个子项；分组的勾选框通知 OnChildCheckedListener。
 */
public class ChecklistAdapter extends BookGroupAdapter {

    public interface OnChildCheckedListener {
        void onChecked(int groupPosition, int childPosition);
    }

    /**
     * Both -1 means nothing is checked; a group with checkedChild -1 means the whole group is
     * checked.
     */
    private int checkedGroup = -1;
    private int checkedChild = -1;
    private OnChildCheckedListener onChildCheckedListener;

    public ChecklistAdapter(Context context, ArrayList<BookGroup> groups) {
        super(context, groups);
    }

    public void setOnChildCheckedListener(OnChildCheckedListener listener) {
        this.onChildCheckedListener = listener;
    }

    /**
     * Checking replaces any earlier choice; unchecking clears only when it names the current
     * choice, so setChecked(1, 2, false) leaves a check on 0,3 in place.
     */
    public void setChecked(int groupPosition, int childPosition, boolean isChecked) {
        if (isChecked) {
            checkedGroup = groupPosition;
            checkedChild = childPosition;
        } else if (checkedGroup == groupPosition && checkedChild == childPosition) {
            checkedGroup = -1;
            checkedChild = -1;
        }
        notifyDataSetChanged();
    }

    @Override
    protected boolean isChildChecked(int groupPosition, int childPosition) {
        // Gives false for every child while a whole group is checked, because no child position is
        // -1.
        return checkedGroup == groupPosition && checkedChild == childPosition;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        convertView = super.getGroupView(groupPosition, isExpanded, convertView, parent);
        CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.group_check);
        // 有子项的分组才显示勾选框，勾选即选中整个分组；无子项的分组由点击分组选中
        checkBox.setVisibility(getChildrenCount(groupPosition) > 0 ? View.VISIBLE : View.GONE);
        // Ticked only when this group itself, not one of its children, is the current choice.
        checkBox.setChecked(checkedGroup == groupPosition && checkedChild == -1);
        // A new listener is set on each bind so a recycled row reports its current group position.
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onChildCheckedListener != null) {
                    // Only notifies; a click toggles the box on screen, but the next refresh
                    // restores it from the adapter's state unless the listener calls setChecked.
                    onChildCheckedListener.onChecked(groupPosition, -1);
                }
            }
        });
        return convertView;
    }
}
