/*
 * Freehand stroke built as an android.graphics.Path. It is either painted in color or, in erase
 * mode, cuts through what is already on the canvas. The constructor starts the path at the press
 * point, curveTo appends quadratic segments during the move, and drag appends a straight segment
 * to the end point. draw strokes the whole path with round joins and caps.
 */
package com.pelvivia.xy.main.voice_draw;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

class PathShape extends Shape
{
	Path path;
	int strokeWidth;
	int mode;
	int eraserWidth;
	
	PathShape()
	{
		path = new Path();
		strokeWidth = 1;
		eraserWidth = 10;
	}
	

	PathShape(float startX, float startY, int strokeWidth, int color, int mode, int eraser) {
		
		super(color);
		
		path = new Path();
		this.strokeWidth = strokeWidth;
		this.mode = mode;
		this.eraserWidth = eraser;
		
		path.moveTo(startX, startY);
		// A zero-length segment, so a tap with no moves still draws a dot from the round cap.
		path.lineTo(startX, startY);
	}

	@Override
	public void draw(Canvas canvas)
	{
		if (canvas == null) {
			return;
		}
		
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		
		// Erase mode uses eraserWidth instead of strokeWidth. DST_OUT removes destination pixels
		// under the stroke, and the opaque black makes that removal complete.
		if (mode == DoodleView.MODE_ERASE) {
			paint.setStrokeWidth(eraserWidth);
			paint.setColor(Color.BLACK);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
			
			
		}
		else {
			paint.setColor(color);
			paint.setStrokeWidth(strokeWidth);
		}
		
		paint.setStyle(Paint.Style.STROKE);

		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		canvas.drawPath(path, paint);
	}
	
	
	
	@Override
	public void drag(float x, float y) {
		path.lineTo(x, y);
	}
	
	@Override
	public void curveTo(float startX, float startY, float endx, float endy) {
		path.quadTo(startX, startY, endx, endy);
	}
}
