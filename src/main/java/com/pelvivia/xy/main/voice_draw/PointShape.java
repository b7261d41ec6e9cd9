/*
 * Single point at the press position, drawn with a default Paint in the shape's color; drag and
 * curveTo do nothing, so it never changes after creation.
 */
package com.pelvivia.xy.main.voice_draw;

import android.graphics.Canvas;
import android.graphics.Paint;

class PointShape extends Shape
{
	public float x;
	public float y;

	PointShape(float x, float y, int color)
	{
		super(color);
		this.x = x;
		this.y = y;
	}

	@Override
	public void curveTo(float startX, float startY, float endx, float endy) {
	}

	@Override
	public void draw(Canvas canvas)
	{
		Paint paint = new Paint();
		paint.setColor(color);
		canvas.drawPoint(x, y, paint);
	}
	
	@Override
	public void drag(float x, float y) {
		// 什么也不做，就是点啊
	}
}
