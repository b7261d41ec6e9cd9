/*
 * Wraps PopupWindow so that it can be placed beside an anchor view from the anchor's screen
 * position, the popup's size, a margin and an arrow offset. In list mode the content is a white
 * ListView filled through setItems, whose rows show Item text and optional left icons; a click
 * dismisses the popup and then reports the Item and its position. In custom mode the caller
 * supplies the content view. The margin, arrow offset and align mode must be set before
 * showAsPointer, which reads them when it computes the location.
 */
package com.pelvivia.xy.main.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A popup shown next to an anchor view (above, below or to its right): either a given content
 * view, or a list of items (text with an optional icon) that reports the clicked item.
 */
public class PointerPopupWindow extends PopupWindow {

    /**
     * LIST makes the popup create its own ListView as content; CUSTOM leaves the content null in
     * the first constructor.
     */
    public enum ContentViewMode {LIST, CUSTOM}

    public enum ShowMode {SHOW_TOP, SHOW_BELOW, SHOW_RIGHT}

    /** DEFAULT centres the popup on the anchor; AUTO_OFFSET keeps it inside the screen. */
    public enum AlignMode {DEFAULT, AUTO_OFFSET}

    /**
     * Receives the clicked Item after the popup has already been dismissed.
     */
    public interface OnItemClickListener {
        void onItemClick(Item item, int position);
    }

    /**
     * One list row; iconResId 0 means no icon.
     */
    public static class Item {
        public CharSequence text;
        public int iconResId;

        public Item(CharSequence text, int iconResId) {
            this.text = text;
            this.iconResId = iconResId;
        }

        @Override
        public String toString() {
            // ArrayAdapter takes each row's text from toString, so this gives the text shown in
            // the row.
            return String.valueOf(text);
        }
    }

    private final Context context;
    private final ShowMode showMode;
    private AlignMode alignMode = AlignMode.DEFAULT;
    /**
     * Gap in pixels between anchor and popup, the screen-edge inset under AUTO_OFFSET, and the
     * padding between a row's icon and its text.
     */
    private int margin;
    /**
     * Pixels subtracted from the computed x (above or below the anchor) or y (to the right of it),
     * moving the popup left or up relative to the anchor.
     */
    private int arrowOffset;
    /**
     * Set only by the ContentViewMode constructor in LIST mode; it stays null otherwise.
     */
    private ListView listView;
    private OnItemClickListener onItemClickListener;

    public PointerPopupWindow(Context context, ContentViewMode mode, int width, int height, ShowMode showMode) {
        // CUSTOM mode passes a null content view; only LIST mode gets a ListView, which is then
        // recognised and kept below.
        this(context, mode == ContentViewMode.LIST ? new ListView(context) : null, width, height, showMode);
        if (getContentView() instanceof ListView) {
            listView = (ListView) getContentView();
            listView.setBackgroundColor(Color.WHITE);
        }
    }

    public PointerPopupWindow(Context context, View content, int width, ShowMode showMode) {
        // A height of WRAP_CONTENT is not positive, so showAsPointer treats it as 0 when placing
        // the popup.
        this(context, content, width, ViewGroup.LayoutParams.WRAP_CONTENT, showMode);
    }

    public PointerPopupWindow(Context context, View content, int width, int height, ShowMode showMode) {
        // The final true makes the popup focusable.
        super(content, width, height, true);
        this.context = context;
        this.showMode = showMode;
        // Outside touches are handled by the popup; the transparent background is set because
        // PopupWindow only dismisses on outside touches when it has a background drawable on many
        // platform versions.
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Requires a popup built in LIST mode, since it uses listView directly; iconResIds may be null
     * or shorter than texts, and missing entries get icon 0.
     */
    public void setItems(String[] texts, Integer[] iconResIds) {
        final Item[] items = new Item[texts.length];
        for (int i = 0; i < texts.length; i++) {
            items[i] = new Item(texts[i], iconResIds != null && i < iconResIds.length ? iconResIds[i] : 0);
        }
        // items is captured by the adapter and the click listener, so row positions index straight
        // into the same array.
        listView.setAdapter(new ArrayAdapter<Item>(context, android.R.layout.simple_list_item_1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setTextColor(Color.DKGRAY);
                // A resource id of 0 clears the left drawable, so rows without an icon show text
                // only.
                view.setCompoundDrawablesWithIntrinsicBounds(items[position].iconResId, 0, 0, 0);
                // margin is read each time a row is bound, so setMargin also affects rows drawn
                // later.
                view.setCompoundDrawablePadding(margin);
                return view;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The popup closes before the listener runs, so the listener sees it already
                // dismissed.
                dismiss();
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(items[position], position);
                }
            }
        });
    }

    public void setAlignMode(AlignMode alignMode) {
        this.alignMode = alignMode;
    }

    public void setMargin(int margin) {
        this.margin = margin;
    }

    public void setArrowOffset(int arrowOffset) {
        this.arrowOffset = arrowOffset;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    /** Shows the popup beside the anchor as the show mode says. */
    public void showAsPointer(View anchor) {
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        // A popup width of MATCH_PARENT or WRAP_CONTENT is negative, so the anchor's width is used
        // for centring and clamping instead.
        int width = getWidth() > 0 ? getWidth() : anchor.getWidth();
        int height = getHeight() > 0 ? getHeight() : 0;
        int x;
        int y;
        if (showMode == ShowMode.SHOW_RIGHT) {
            x = location[0] + anchor.getWidth() + margin;
            // To the right: x leaves margin after the anchor's right edge and y centres the popup
            // on the anchor's vertical middle, less arrowOffset.
            y = location[1] + anchor.getHeight() / 2 - height / 2 - arrowOffset;
        } else {
            // Above or below, the popup is centred on the anchor: with the anchor at x 100 and
            // width 80, a 200 px popup and no arrow offset, x = 100 + 40 - 100 = 40.
            x = location[0] + anchor.getWidth() / 2 - width / 2 - arrowOffset;
            // Above, the popup's top is set height plus margin over the anchor's top; with a
            // height of 0 (wrap content) only the margin is subtracted.
            y = showMode == ShowMode.SHOW_TOP ? location[1] - height - margin
                    : location[1] + anchor.getHeight() + margin;
        }
        if (alignMode == AlignMode.AUTO_OFFSET) {
            // Clamps x into the range margin to screenWidth - width - margin, for example 950
            // becomes 864 on a 1080 px screen with width 200 and margin 16; when the popup is
            // wider than that range, max wins and x is margin.
            x = Math.max(margin, Math.min(x, screenWidth - width - margin));
        }
        // y is clamped to 0 so a popup placed above an anchor near the top does not start above
        // the screen.
        showAtLocation(anchor, Gravity.NO_GRAVITY, x, Math.max(0, y));
    }
}
