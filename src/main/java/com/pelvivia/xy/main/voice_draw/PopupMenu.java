/*
 * Builds a row of menu buttons inside a given LinearLayout and switches their highlighted state.
 * Each addButton call inflates one button, fills in its icon and label, tags it with the menu id,
 * and appends it both to the container and to buttonLayouts. setButtonSelected then finds buttons
 * by the order in which they were added.
 */
package com.pelvivia.xy.main.voice_draw;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvivia.xy.main.R;

import java.util.ArrayList;

public class PopupMenu {
    Context context;
    LinearLayout container;
    ArrayList<LinearLayout> buttonLayouts;
    ObjectAnimator[] animators;
    private boolean animating;


    public PopupMenu(Context context, LinearLayout container) {
        this.context = context;
        buttonLayouts = new ArrayList<>();
        this.container = container;
    }

    public void addButton(int menuId, Drawable menuIcon, View.OnClickListener listener, String menuDescription) {

        // Inflated against the container so it gets the container's layout params, but not
        // attached, since addView does that below.
        LinearLayout button = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.popup_menu_button,
                container, false);
        ((ImageView) button.findViewById(R.id.ib))
                .setImageDrawable(menuIcon);
        ((TextView) button.findViewById(R.id.tv))
                .setText(menuDescription);
        // The menu id is stored as the tag so a shared click listener can tell which button was
        // pressed.
        button.setTag(Integer.valueOf(menuId));
        button.setOnClickListener(listener);
        buttonLayouts.add(button);
        container.addView(button);
    }

    public void setButtonSelected(int buttonIndex, boolean selected) {
        // An index past the last added button is ignored.
        if (buttonIndex < buttonLayouts.size()) {
            // View.setBackground exists from API 16; older devices get a plain background color
            // instead of the drawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                buttonLayouts.get(buttonIndex).setBackground(context.getResources().getDrawable(
                        selected ? R.drawable.item_down : R.drawable.item_up));
            } else {
                buttonLayouts.get(buttonIndex).setBackgroundColor(context.getResources()
                        .getColor(selected ? R.color.button_bg_hot : R.color.button_bg_nomal));
            }
        }
    }

}
