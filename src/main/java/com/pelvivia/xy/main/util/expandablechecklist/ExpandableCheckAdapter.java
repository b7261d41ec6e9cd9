package com.pelvivia.xy.main.util.expandablechecklist;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pelvivia.xy.main.R;

import java.util.ArrayList;

/**
 * 按分组展示课本，可多选；点击子项切换勾选状态并通知选中数量。
 */
public class ExpandableCheckAdapter extends BaseExpandableListAdapter implements ExpandableListView.OnChildClickListener {

    public interface OnSelectionChangedListener {
        void onSelectionChanged(int count, int totalCount);
    }

    private Context context;
    private ArrayList<BookGroup> groups;
    private boolean[][] checked;
    private OnSelectionChangedListener onSelectionChangedListener;

    public ExpandableCheckAdapter(Context context, ArrayList<BookGroup> groups) {
        this.context = context;
        this.groups = groups;
        this.checked = new boolean[groups.size()][];
        for (int i = 0; i < groups.size(); i++) {
            this.checked[i] = new boolean[groups.get(i).getChildCount()];
        }
    }

    public void setOnSelectionChangedListener(OnSelectionChangedListener listener) {
        this.onSelectionChangedListener = listener;
    }

    public void setChildChecked(int groupPosition, int childPosition, boolean isChecked) {
        checked[groupPosition][childPosition] = isChecked;
        notifyDataSetChanged();
        if (onSelectionChangedListener != null) {
            onSelectionChangedListener.onSelectionChanged(getSelectedCount(), getTotalCount());
        }
    }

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
                if (checked[i][j]) ids.add(groups.get(i).getChild(j).getId());
            }
        }
        return ids;
    }

    private int getTotalCount() {
        int count = 0;
        for (boolean[] groupChecked : checked) {
            count += groupChecked.length;
        }
        return count;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        setChildChecked(groupPosition, childPosition, !checked[groupPosition][childPosition]);
        return true;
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
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_checklist_group, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.group_title)).setText(getGroup(groupPosition).getTitle());
        convertView.findViewById(R.id.group_check).setVisibility(View.GONE);
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_checklist_child, parent, false);
        }
        BookChild child = getChild(groupPosition, childPosition);
        ((TextView) convertView.findViewById(R.id.child_title)).setText(child.getTitle());
        ((CheckBox) convertView.findViewById(R.id.child_check)).setChecked(checked[groupPosition][childPosition]);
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
