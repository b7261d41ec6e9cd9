/*
 * Filled rectangle spanning the press point and the latest drag point. It starts with both corners
 * at the press point, so it covers no area until drag moves the end corner; curveTo does nothing.
 */
package com.pelvivia.xy.main.voice_draw;

import android.graphics.Canvas;
import android.graphics.Paint;

class FilledRectShape extends Shape
{
	float startX = 0;
	float startY = 0;
	float endX = 0;
	float endY = 0;
	
	int strokeWidth;
	
	FilledRectShape() {}
	
	FilledRectShape(float startX, float startY, int strokeWidth, int color)
	{
		super(color);
		this.startX = startX;
		this.startY = startY;
		this.endX = startX;
		this.endY = startY;
		this.strokeWidth = strokeWidth;
	}
	
	@Override
	public void draw(Canvas canvas)
	{
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(color);
		// Stroke width has no effect under FILL style.
		paint.setStrokeWidth(strokeWidth);
		
		canvas.drawRect(startX, startY, endX, endY, paint);
	}

	@Override
	public void curveTo(float startX, float startY, float endx, float endy) {
	}

	@Override
	public void drag(float x, float y)
	{
		endX = x;
		endY = y;
	}
}
