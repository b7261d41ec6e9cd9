package com.pelvivia.xy.main.util.expandablechecklist;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pelvivia.xy.main.R;

import java.util.ArrayList;

/**
 * 单选的分组目录：勾选一个分组（子项位置 -1）或一个子项；分组的勾选框通知 OnChildCheckedListener。
 */
public class ChecklistAdapter extends BaseExpandableListAdapter {

    public interface OnChildCheckedListener {
        void onChecked(int groupPosition, int childPosition);
    }

    private Context context;
    private ArrayList<BookGroup> groups;
    private int checkedGroup = -1;
    private int checkedChild = -1;
    private OnChildCheckedListener onChildCheckedListener;

    public ChecklistAdapter(Context context, ArrayList<BookGroup> groups) {
        this.context = context;
        this.groups = groups;
    }

    public void setOnChildCheckedListener(OnChildCheckedListener listener) {
        this.onChildCheckedListener = listener;
    }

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
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groups.get(groupPosition).getChildCount();
    }

    @Override
    public BookGroup getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public BookChild getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).getChild(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_checklist_group, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.group_title)).setText(getGroup(groupPosition).getTitle());
        CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.group_check);
        // 有子项的分组才显示勾选框，勾选即选中整个分组；无子项的分组由点击分组选中
        checkBox.setVisibility(getChildrenCount(groupPosition) > 0 ? View.VISIBLE : View.GONE);
        checkBox.setChecked(checkedGroup == groupPosition && checkedChild == -1);
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onChildCheckedListener != null) {
                    onChildCheckedListener.onChecked(groupPosition, -1);
                }
            }
        });
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_checklist_child, parent, false);
        }
        BookChild child = getChild(groupPosition, childPosition);
        ((TextView) convertView.findViewById(R.id.child_title)).setText(child.getTitle());
        ((CheckBox) convertView.findViewById(R.id.child_check)).setChecked(checkedGroup == groupPosition && checkedChild == childPosition);
        ImageView coverView = (ImageView) convertView.findViewById(R.id.child_cover);
        if (TextUtils.isEmpty(child.getCoverUrl())) {
            coverView.setVisibility(View.GONE);
        } else {
            coverView.setVisibility(View.VISIBLE);
            Glide.with(context.getApplicationContext()).load(child.getCoverUrl()).into(coverView);
        }
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
