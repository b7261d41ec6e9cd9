/*
 * Base for every drawable doodle element: each holds a color and implements draw plus two ways to
 * grow, curveTo during moves and drag for the final point.
 */
package com.pelvivia.xy.main.voice_draw;

import android.graphics.Canvas;
import android.graphics.Color;

public abstract class Shape
{
	public int color = Color.BLACK;
	
	Shape() {}
	
	Shape(int color) {
		this.color = color;
	}
	
	public abstract void draw(Canvas canvas);

	public abstract void curveTo(float x1, float y1, float x2, float y2);
	
	public abstract void drag(float cx, float cy);

}
