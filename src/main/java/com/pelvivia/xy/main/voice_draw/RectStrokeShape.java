/*
 * Outlined rectangle with one corner at the press point and the opposite corner at the latest drag
 * point. Both corners start at the press point, so it stays empty until drag moves the end;
 * curveTo does nothing.
 */
package com.pelvivia.xy.main.voice_draw;

import android.graphics.Canvas;
import android.graphics.Paint;

class RectStrokeShape extends Shape
{
	float startX = 0;
	float startY = 0;
	float endX = 0;
	float endY = 0;
	
	int strokeWidth;
	
	RectStrokeShape() {}
	
	RectStrokeShape(float startX, float startY, int strokeWidth, int color)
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
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(color);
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
