package com.pelvivia.xy.main.dropdownmenu;

import android.view.View;

/**
 * Told when the user picks a row in one of the drop-down lists of a DropDownMenu.
 */
public interface OnMenuSelectedListener {

    /**
     * @param view   the row view that was tapped
     * @param row    position of the item in its list
     * @param column index of the menu (title) the list belongs to
     */
    void onSelected(View view, int row, int column);
}
