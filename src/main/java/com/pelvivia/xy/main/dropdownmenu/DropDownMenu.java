/*
 * A vertical LinearLayout holds a bar of title TextViews and one ListView shared by all columns.
 * openColumn picks which column's array the list shows, and is -1 while the list is hidden.
 * Selections are kept in selectedRows, apart from the items, so they survive a change of items and
 * can be set before any items exist. Setters and state changes end by calling refreshTitles,
 * refreshList or both, which redraw everything from these fields. open has to set openColumn
 * before it notifies the adapter, because getCount and getView read it.
 */
package com.pelvivia.xy.main.dropdownmenu;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvivia.xy.main.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of menu titles. Tapping a title drops down its list of items under the row; picking an
 * item shows it as the title, marks it as selected and tells the OnMenuSelectedListener.
 * Put the menu above the content it covers (e.g. in a FrameLayout) so the open list overlays it.
 */
public class DropDownMenu extends LinearLayout {

    /**
     * Holds one TextView per column, and each view's child index is its column number.
     */
    private final LinearLayout titleBar;
    private final ListView itemList;
    /**
     * Size in pixels used for the title bar height, the minimum height of each list row, and the
     * open list's height per row.
     */
    private final int rowHeight;

    /**
     * Never null, because setMenuItems replaces null with an empty list.
     */
    private List<String[]> menuItems = new ArrayList<>();
    // column -> selected row; columns without an entry show row 0
    private final SparseIntArray selectedRows = new SparseIntArray();
    private OnMenuSelectedListener menuSelectedListener;

    private int menuCount;
    private int showCount = 5;
    private boolean showCheck;
    /**
     * 0 means no icon, and getView then never shows the check mark.
     */
    private int checkIcon;
    private int menuTitleTextColor = Color.DKGRAY;
    private int menuListTextColor = Color.DKGRAY;
    private int menuTextHotColor = Color.RED;
    private int menuItemHotBackColor = Color.LTGRAY;
    private int menuBackColor = Color.WHITE;

    // column whose list is showing, -1 when closed
    private int openColumn = -1;

    public DropDownMenu(Context context) {
        this(context, null);
    }

    public DropDownMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        rowHeight = getResources().getDimensionPixelSize(R.dimen.drop_down_menu_row_height);

        titleBar = new LinearLayout(context);
        titleBar.setOrientation(HORIZONTAL);
        titleBar.setBackgroundColor(menuBackColor);
        addView(titleBar, new LayoutParams(LayoutParams.MATCH_PARENT, rowHeight));

        itemList = new ListView(context);
        // GONE means the hidden list takes no space under the title bar.
        itemList.setVisibility(GONE);
        itemList.setAdapter(new ItemAdapter());
        itemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The column is copied first because close resets openColumn to -1, and the
                // listener must still get the column that was open.
                int column = openColumn;
                selectItem(column, position);
                close();
                if (menuSelectedListener != null) {
                    menuSelectedListener.onSelected(view, position, column);
                }
            }
        });
        addView(itemList, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setMenuCount(int menuCount) {
        this.menuCount = menuCount;
        // The number of titles is the larger of menuCount and the item list size. For example,
        // menuCount 3 with two item arrays gives three titles, and the third shows only the arrow
        // and cannot open.
        refreshTitles();
    }

    /**
     * How many rows an open list shows before it scrolls.
     */
    public void setShowCount(int showCount) {
        // It takes effect on the next open; the height of a list that is already open does not
        // change.
        this.showCount = showCount;
    }

    public void setShowCheck(boolean showCheck) {
        // Read by getView, so it shows the next time the list redraws its rows.
        this.showCheck = showCheck;
    }

    public void setCheckIcon(int drawableRes) {
        this.checkIcon = drawableRes;
    }

    /**
     * One array of item texts per menu column.
     */
    public void setMenuItems(List<String[]> menuItems) {
        this.menuItems = menuItems != null ? menuItems : new ArrayList<String[]>();
        // Closing first keeps openColumn from pointing past the new list, for example an open
        // column 3 when only two arrays are set.
        close();
        refreshTitles();
    }

    public void setMenuSelectedListener(OnMenuSelectedListener listener) {
        this.menuSelectedListener = listener;
    }

    public void setMenuTitleTextColor(int color) {
        menuTitleTextColor = color;
        refreshTitles();
    }

    public void setMenuListTextColor(int color) {
        menuListTextColor = color;
        refreshList();
    }

    public void setMenuTextHotColor(int color) {
        menuTextHotColor = color;
        refreshTitles();
        refreshList();
    }

    public void setMenuItemHotBackColor(int color) {
        menuItemHotBackColor = color;
        refreshList();
    }

    public void setMenuBackColor(int color) {
        menuBackColor = color;
        // The open list's own background is set in open(); refreshList repaints the row
        // backgrounds here.
        titleBar.setBackgroundColor(color);
        refreshList();
    }

    /**
     * Shows row as the selection of column, without telling the listener. It may be called
     * before the items are set; the selection then shows once they are.
     */
    public void selectItem(int column, int row) {
        // There is no range check. A row past the column's items, such as row 9 of a 3-item
        // column, shows an empty title and no highlighted row.
        selectedRows.put(column, row);
        refreshTitles();
        refreshList();
    }

    public int getSelectedRow(int column) {
        return selectedRows.get(column, 0);
    }

    public boolean isShowing() {
        return openColumn >= 0;
    }

    public void close() {
        // Set to -1 before refreshList so the adapter's getCount returns 0 for the hidden list.
        openColumn = -1;
        itemList.setVisibility(GONE);
        refreshList();
        refreshTitles();
    }

    private void open(int column) {
        openColumn = column;
        // For example, 12 items with showCount 5 give a list 5 rows tall that scrolls, and 3 items
        // give 3 rows.
        int rows = Math.min(menuItems.get(column).length, showCount);
        itemList.getLayoutParams().height = rows * rowHeight;
        itemList.setBackgroundColor(menuBackColor);
        itemList.setVisibility(VISIBLE);
        refreshList();
        // Scrolls the list so the current selection is on screen when it opens.
        itemList.setSelection(getSelectedRow(column));
        refreshTitles();
    }

    private void refreshList() {
        ((BaseAdapter) itemList.getAdapter()).notifyDataSetChanged();
    }

    private void refreshTitles() {
        int count = Math.max(menuCount, menuItems.size());
        // Extra titles are removed from the end, so each remaining view keeps the column index its
        // click listener captured.
        while (titleBar.getChildCount() > count) {
            titleBar.removeViewAt(titleBar.getChildCount() - 1);
        }
        while (titleBar.getChildCount() < count) {
            // The new view's index becomes its column, and the listener keeps it as a final value.
            final int column = titleBar.getChildCount();
            TextView title = new TextView(getContext());
            title.setGravity(Gravity.CENTER);
            title.setSingleLine(true);
            title.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the open title closes the list. Tapping another title calls open
                    // directly, which switches the list to that column without closing it.
                    if (openColumn == column) {
                        close();
                    } else if (column < menuItems.size() && menuItems.get(column).length > 0) {
                        open(column);
                    }
                }
            });
            // Width 0 with weight 1 splits the bar equally among the titles.
            titleBar.addView(title, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        for (int column = 0; column < count; column++) {
            TextView title = (TextView) titleBar.getChildAt(column);
            // The selected item's text, or "" if there is none, followed by a down-pointing arrow.
            title.setText(getItemText(column, getSelectedRow(column)) + " \u25BE");
            title.setTextColor(column == openColumn ? menuTextHotColor : menuTitleTextColor);
        }
    }

    private String getItemText(int column, int row) {
        if (column >= menuItems.size()) {
            return "";
        }
        String[] items = menuItems.get(column);
        return row >= 0 && row < items.length ? items[row] : "";
    }

    private class ItemAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Returns zero rows while the list is closed or when openColumn is past the item list,
            // so nothing is drawn.
            return openColumn >= 0 && openColumn < menuItems.size() ? menuItems.get(openColumn).length : 0;
        }

        @Override
        public Object getItem(int position) {
            // Only reached for positions below getCount, so openColumn is then a valid column.
            return menuItems.get(openColumn)[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView comes only from this method, so it holds the TextView at index 0 and the
            // ImageView at index 1.
            LinearLayout row = (LinearLayout) convertView;
            if (row == null) {
                row = new LinearLayout(getContext());
                row.setOrientation(HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setMinimumHeight(rowHeight);
                // For example, a row height of 48 px gives 16 px padding on each side.
                int padding = rowHeight / 3;
                row.setPadding(padding, 0, padding, 0);
                row.addView(new TextView(getContext()), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
                row.addView(new ImageView(getContext()), new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            }
            boolean hot = position == getSelectedRow(openColumn);
            TextView text = (TextView) row.getChildAt(0);
            text.setText(menuItems.get(openColumn)[position]);
            text.setTextColor(hot ? menuTextHotColor : menuListTextColor);
            // Colours are set on every call because a recycled row keeps the colours of the item
            // it showed before.
            row.setBackgroundColor(hot ? menuItemHotBackColor : menuBackColor);
            ImageView check = (ImageView) row.getChildAt(1);
            if (hot && showCheck && checkIcon != 0) {
                check.setImageResource(checkIcon);
                check.setVisibility(VISIBLE);
            } else {
                // INVISIBLE keeps the icon's space, so the text width is the same on every row.
                check.setVisibility(INVISIBLE);
            }
            return row;
        }
    }
}
