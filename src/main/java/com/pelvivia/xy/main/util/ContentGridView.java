/*
 * A GridView that can grow to the full height of its items instead of scrolling, and that paints a
 * divider bitmap across the bottom of each visible row before the items are drawn. haveScrollbar
 * is read on every measure pass to choose between growing and normal measuring. The divider is
 * decoded and scaled once, on the first draw that has items.
 */
package com.pelvivia.xy.main.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

import com.pelvivia.xy.main.R;

public class ContentGridView extends GridView {

    // 是否显示垂直滚动条
    public boolean haveScrollbar = false;

    // 分割线
    private Bitmap dividerBitmap;

    public ContentGridView(Context context) {
        super(context);
    }

    public ContentGridView(Context context, AttributeSet attrs) {
        super(context,attrs);
    }

    public ContentGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setHaveScrollbar(boolean b){
        haveScrollbar = b;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        int cCount = getChildCount();
        int horizontalSpacing = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            horizontalSpacing = getVerticalSpacing();
        }else{
            horizontalSpacing = 0;
        }

        int width = getWidth();
        int height = getHeight();

        // 条目数
        int count = getCount();
        if (count >0){
            int columns = getNumColumns();

            // Rows round up: 7 items in 3 columns give 2 full rows plus 1 for the remainder, 3 in
            // all.
            int rows = (count / columns);
            if ( count % columns != 0)
                rows++;

            int h = height/rows;

            int barHeight = com.zhy.autolayout.utils.AutoUtils.getPercentHeightSize(56);

            // The bitmap is scaled to the view width at the first draw with items, and the cached
            // copy keeps that width afterwards.
            if (dividerBitmap == null){
                dividerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.gridview_row_split);
                dividerBitmap = Bitmap.createScaledBitmap(dividerBitmap,width,barHeight,true);
            }

            int bitmapWidth = dividerBitmap.getWidth();
            int bitmapHeight = dividerBitmap.getHeight();

            for (int i = 0 ; i < rows ; i++){
                // The first child of row i sits at index i times columns.
                View view = getChildAt(i  * columns);
                // Only the rows on screen have children.
                if (view == null) break;

                // The bar's bottom edge lines up with the row's bottom; drawing before
                // super.dispatchDraw keeps the items on top of it.
                canvas.drawBitmap(dividerBitmap,0,view.getBottom() - barHeight,null);
            }
        }

        super.dispatchDraw(canvas);

    }

    public void refresh(){

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (!haveScrollbar){
            // AT_MOST with a very large size lets the grid take the height of all rows, so inside
            // a scrolling parent every item is shown; shifting by 2 keeps the size out of the two
            // high bits a MeasureSpec uses for its mode.
            int expandSpec = View.MeasureSpec.makeMeasureSpec(
                    Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST);

            super.onMeasure(widthMeasureSpec,expandSpec);
        }else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
