/*
 * Outlined circle whose diameter runs from the press point to the latest drag point. The
 * constructor starts it with radius zero. drag moves the end point and recomputes the radius, and
 * draw strokes a circle centered midway between the two points. curveTo is empty, so the shape
 * changes only through drag.
 */
package com.pelvivia.xy.main.voice_draw;

import android.graphics.Canvas;
import android.graphics.Paint;

class CircleStrokeShape extends Shape
{
	float startX = 0;
	float startY = 0;
	float endX = 0;
	float endY = 0;
	
	float radius = 0;
	
	int strokeWidth;
	
	CircleStrokeShape() {}
	
	CircleStrokeShape(float startX, float startY, int strokeWidth, int color)
	{
		super(color);
		this.startX = startX;
		this.startY = startY;
		this.endX = startX;
		this.endY = startY;
		this.radius = 0;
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
		
		canvas.drawCircle((startX + endX) / 2.0f, (startY + endY) / 2.0f, radius, paint);
	}

	@Override
	public void curveTo(float startX, float startY, float endx, float endy) {
	}

	@Override
	public void drag(float x, float y)
	{
		endX = x;
		endY = y;
		
		// The radius is half the distance between the points: from (0,0) to (6,8) the distance is
		// 10, so the radius is 5 and the center is (3,4).
		radius = (float)(Math.sqrt((x - startX) * (x - startX) + (y - startY) * (y - startY))/2.0);
	}
}
