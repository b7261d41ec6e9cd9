/*
 * Builds a popup for choosing brush size and color, and reports every change to a BrushListener.
 * The constructor fixes a palette of seven colors and records the starting color and size. show
 * inflates the layout, wires a seek bar and a row of swatch views built by addColorSwatches, and
 * opens the result as a pointer popup beside an anchor view. The swatches array keeps the views
 * from the latest show, so a click can clear every selection mark before marking the clicked
 * swatch. Both callbacks call the listener directly, so setListener must come before the user
 * touches the controls.
 */
package com.pelvivia.xy.main.voice_draw;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.pelvivia.xy.main.R;
import com.pelvivia.xy.main.common.AppInfoUtils;
import com.pelvivia.xy.main.util.PointerPopupWindow;

public class BrushSettingsPopup {
    Context context;
    private BrushListener listener;
    /**
     * Palette shown as swatches, in this order; a swatch starts marked only if its value equals
     * selectedColor exactly.
     */
    private int[] colors = null;
    /**
     * One view per palette entry, index-aligned with colors; filled by addColorSwatches.
     */
    private ImageView[] swatches = null;
    private int selectedColor = Color.RED;
    private int brushSize = 1;

    public BrushSettingsPopup(Context context, int selectedColor, int brushSize) {
        super();
        this.context = context;
        colors = new int[]{
                Color.RED,
                Color.BLACK,
                Color.BLUE,
                Color.GREEN,
                Color.YELLOW,
                Color.MAGENTA,
                0xFF800000};
        swatches = new ImageView[colors.length];
        this.selectedColor = selectedColor;
        this.brushSize = brushSize;
    }

    public void show(View anchorView) {
        View menuView = LayoutInflater.from(context).inflate(R.layout.popupwindow_item_brush, null);
        SeekBar seekBar = (SeekBar) menuView.findViewById(R.id.size_seekbar);
        // The seek bar runs in half steps of brush size, so size 5 starts at progress 10; it is
        // set before the listener is attached, so this initial value is not reported.
        seekBar.setProgress(brushSize * 2);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Integer division maps progress back to size: progress 7 and progress 6 both give
                // 3.
                listener.onSizeChanged(progress / 2);
            }
        });
        ViewGroup colorContainer = (ViewGroup) menuView.findViewById(R.id.color_contain);
        addColorSwatches(colorContainer);
        // Width and height come from dimension resources as pixels and are truncated to int.
        PointerPopupWindow prw = new PointerPopupWindow(context, menuView,
                                                        (int) context.getResources().getDimension(R.dimen.brush_set_dialog_width),
                                                        (int) context.getResources().getDimension(R.dimen.brush_set_dialog_height),
                                                        PointerPopupWindow.ShowMode.SHOW_RIGHT);
        prw.setBackgroundDrawable(new ColorDrawable(0xdd111213));
        prw.setAlignMode(PointerPopupWindow.AlignMode.AUTO_OFFSET);
        prw.setMargin(AppInfoUtils.dip2px(context, 10));
        prw.showAsPointer(anchorView);
    }

    public void setListener(BrushListener listener) {
        this.listener = listener;
    }

    private void addColorSwatches(ViewGroup colorContainer) {

        View.OnClickListener onColorClicked = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Object selectedTag = v.getTag(R.id.tag_color_button);
                if (selectedTag != null) {
                    selectedColor = (Integer) v.getTag(R.id.tag_color_button);
                    listener.onColorChanged(selectedColor);
                    // Every swatch is cleared first and then the clicked one is marked, which
                    // leaves exactly one mark; in the other order the new mark would be erased.
                    clearSelection();
                    ((ImageView) v).setImageDrawable(context.getResources().getDrawable(R.drawable.ic_colorpicker_swatch_selected));
                }

            }
        };

        // Builds one square swatch per color with equal margins on all sides; the color is the
        // view background and the selection mark is its image drawable.
        for (int i = 0; i < colors.length; i++) {
            ImageView swatch = new ImageView(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) context.getResources().getDimension(R.dimen.color_button_size),
                                                                (int) context.getResources().getDimension(R.dimen.color_button_size));
            params.setMargins((int) context.getResources().getDimension(R.dimen.color_button_margin),
                              (int) context.getResources().getDimension(R.dimen.color_button_margin),
                              (int) context.getResources().getDimension(R.dimen.color_button_margin),
                              (int) context.getResources().getDimension(R.dimen.color_button_margin));
            swatch.setLayoutParams(params);
            swatch.setBackgroundColor(colors[i]);
            swatches[i] = swatch;
            if (colors[i] == selectedColor) {
                swatch.setImageDrawable(context.getResources()
                                        .getDrawable(R.drawable.ic_colorpicker_swatch_selected));
            }
            // The color travels as an Integer tag, so the one shared click listener can tell the
            // swatches apart.
            swatch.setTag(R.id.tag_color_button, colors[i]);
            swatch.setOnClickListener(onColorClicked);

            colorContainer.addView(swatch);
        }

    }

    /**
     * Removes the selection mark from each swatch created by the most recent show.
     */
    private void clearSelection() {
        for (ImageView v : swatches) {
            v.setImageDrawable(null);
        }
    }


    /**
     * Sizes arrive in brush units (seek bar progress divided by two) and colors as ARGB ints.
     */
    public interface BrushListener {

        public void onSizeChanged(int newSize);

        public void onColorChanged(int newColor);
    }


}
