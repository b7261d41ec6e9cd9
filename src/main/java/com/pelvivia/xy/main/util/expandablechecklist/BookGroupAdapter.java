/*
 * Base expandable-list adapter that binds groups to a title row and children to a title, a
 * checkbox and an optional cover image, and leaves the checked state to subclasses through
 * isChildChecked. Group and child counts and items come from the group list passed in, so changes
 * to that list show after notifyDataSetChanged. Ids are plain positions and not stable, so the
 * list redraws rows by position.
 */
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
 * 按分组展示课本的目录：分组标题，子项的标题、封面与勾选框；哪些子项勾选由子类决定。
 */
public abstract class BookGroupAdapter extends BaseExpandableListAdapter {

    protected Context context;
    /**
     * The caller's list is stored as given, not copied.
     */
    protected ArrayList<BookGroup> groups;

    public BookGroupAdapter(Context context, ArrayList<BookGroup> groups) {
        this.context = context;
        this.groups = groups;
    }

    /**
     * Called each time a child row is bound; subclasses keep their own checked state by position.
     */
    protected abstract boolean isChildChecked(int groupPosition, int childPosition);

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
        // Ids are positions, which is why hasStableIds returns false.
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
            // Rows are inflated only when no recycled view is offered; recycled views are rebound
            // in full below.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_checklist_group, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.group_title)).setText(getGroup(groupPosition).getTitle());
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_checklist_child, parent, false);
        }
        BookChild child = getChild(groupPosition, childPosition);
        ((TextView) convertView.findViewById(R.id.child_title)).setText(child.getTitle());
        ((CheckBox) convertView.findViewById(R.id.child_check)).setChecked(isChildChecked(groupPosition, childPosition));
        ImageView coverView = (ImageView) convertView.findViewById(R.id.child_cover);
        // A null or empty URL hides the cover; the else branch makes it visible again because a
        // recycled row may have been hidden.
        if (TextUtils.isEmpty(child.getCoverUrl())) {
            coverView.setVisibility(View.GONE);
        } else {
            coverView.setVisibility(View.VISIBLE);
            // Glide is tied to the application context rather than to an activity.
            Glide.with(context.getApplicationContext()).load(child.getCoverUrl()).into(coverView);
        }
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child can be clicked, which lets subclasses handle child clicks.
        return true;
    }
}
