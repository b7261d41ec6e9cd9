/*
 * Overlay view that outlines a list of page rectangles in green, scaled from page coordinates to
 * the view's size. setRegions stores the rectangles, the page size and a visibility flag, then
 * requests a redraw. onDraw draws nothing unless the flag is on and a list was given.
 */
package com.pelvivia.xy.main.voice_draw;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.pelvivia.xy.main.PageActivity;
import com.pelvivia.xy.main.common.AppInfoUtils;

import java.util.List;

public class ParagRectView extends View
{
	private boolean visible = false;

	private List<PageActivity.PageRect> regions;
	private int pageWidth, pageHeight;


	/**
	 * show switches the outlines on or off; w and h are the page size the rectangles are
	 * measured in.
	 */
	public void setRegions(boolean show, List<PageActivity.PageRect> rects, int w, int h) {

		visible = show;

		regions = rects;

		pageWidth = w;
		pageHeight = h;

		invalidate();
	}

	
	public ParagRectView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);

		if (visible && regions != null){

			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setColor(Color.GREEN);
			paint.setStyle(Paint.Style.STROKE);
			// The outline is 1 dp wide, converted to pixels.
			paint.setStrokeWidth(AppInfoUtils.dip2px(getContext(), 1));


			for (int i = 0; i < regions.size(); i++) {
				// Each edge is divided by the page dimension and multiplied by the view's, so the
				// outlines stretch with the view; left and right use widths, top and bottom
				// heights.
				float left = regions.get(i).rect.left / pageWidth * getWidth();
				float top = regions.get(i).rect.top / pageHeight * getHeight();
				float right = regions.get(i).rect.right / pageWidth * getWidth();
				float bottom = regions.get(i).rect.bottom / pageHeight * getHeight();

				canvas.drawRect(left, top, right, bottom, paint);
			}

		}
	}
}
