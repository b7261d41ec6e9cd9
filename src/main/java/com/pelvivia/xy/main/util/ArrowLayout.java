/*
 * Draws a translucent rounded box with a triangular arrow behind this FrameLayout's children,
 * forming a bubble that points at a spot. The arrow tip comes from setArrowPoint in the parent's
 * coordinates, and showMode picks the side the arrow is drawn on. Radius, arrow height and colour
 * come from XML attributes or the setters. Each setter calls invalidate, so onDraw rebuilds the
 * paint and path on the next frame; a zero radius or arrow height is replaced there by a dp
 * default.
 */
package com.pelvivia.xy.main.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.FrameLayout;

import com.pelvivia.xy.main.R;
import com.pelvivia.xy.main.common.LogUtil;

public class ArrowLayout extends FrameLayout {

    private ShowDirection showMode = ShowDirection.SHOW_TOP;

    private float radius;

    private float arrowHeight;

    /**
     * Arrow tip x in the parent's coordinate space; onDraw subtracts getLeft() to get the x inside
     * this view.
     */
    private int arrowX;

    private int arrowY;

    private int bgColor;

    public ArrowLayout(Context context) {
        super(context);
        // A ViewGroup skips onDraw by default, so the flag is cleared here and in the other
        // constructors or the bubble would never be painted.
        setWillNotDraw(false);
    }

    public ArrowLayout(Context context, AttributeSet attrs) {
        super(context,attrs);
        setWillNotDraw(false);
        readAttributes(context,attrs);
    }

    public ArrowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context,attrs,defStyleAttr);
        setWillNotDraw(false);
        readAttributes(context,attrs);
    }

    /**
     * 读取布局属性
     */
    private void readAttributes(Context context,AttributeSet attributeSet){
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.ArrowLayout);
        // Unset dimensions come back as 0, and onDraw replaces 0 with a default.
        radius = typedArray.getDimension(R.styleable.ArrowLayout_arrowRadius,0);
        arrowHeight = typedArray.getDimension(R.styleable.ArrowLayout_arrowHeight,0);
        bgColor = typedArray.getColor(R.styleable.ArrowLayout_arrowBgColor,Color.RED);
    }

    /**
     * 箭头高度
     */
    public void setArrowHeight(float height){
        this.arrowHeight = height;
        invalidate();
    }

    /**
     * 箭头顶点
     */
    public void setArrowPoint(int x,int y){
        arrowX = x;
        arrowY = y;
        invalidate();
    }

    public void setShowMode(ShowDirection direction){
        showMode = direction;
        invalidate();
    }

    public void setRadius(float radius){
        this.radius = radius;
        invalidate();
    }

    public void setBgColor(int bgColor){
        this.bgColor = bgColor;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint paint = new Paint();
        paint.setColor(bgColor);
        // Alpha 168 of 255 replaces whatever alpha bgColor carries, so the bubble is always about
        // two-thirds opaque.
        paint.setAlpha(168);
        paint.setAntiAlias(true);

        // The defaults are written back into the fields, so later frames reuse them; setting 0
        // through a setter also brings back the default.
        if (radius == 0){
            radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,5,getResources().getDisplayMetrics());
        }

        if ( arrowHeight == 0){
            arrowHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,10,getResources().getDisplayMetrics());
        }

        LogUtil.log("Arrow","Width:"+getWidth()+" Height"+getHeight()+" Left"+getLeft()+"getTop"+getTop());

        Path path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);
        switch(showMode){
            case SHOW_TOP:
                // The box starts arrowHeight below the top, leaving a strip for the arrow.
                canvas.drawRoundRect(new RectF( 0,arrowHeight,getWidth(),getHeight()),radius,radius,paint);
                // The arrow base is twice arrowHeight wide and centred under the tip: arrowX 200,
                // getLeft() 50 and arrowHeight 10 put the tip at (150, 0) and the base from x 140
                // to 160 at y 10.
                float startX = arrowX - getLeft() - arrowHeight;
                float endx = arrowX - getLeft()+arrowHeight;

                // 绘制箭头
                path.moveTo(arrowX - getLeft(),0);
                path.lineTo(startX,arrowHeight);
                path.lineTo(endx,arrowHeight);
                path.lineTo(arrowX - getLeft() ,0);
                break;

            case SHOW_BELOW:
                // Mirror of the top case: the box leaves a strip of arrowHeight at the bottom, and
                // the tip touches getHeight().
                canvas.drawRoundRect(new RectF( 0,0,getWidth(),getHeight()- arrowHeight),radius,radius,paint);
                float startX1 = arrowX - getLeft() - arrowHeight;
                float endX1 = arrowX - getLeft() + arrowHeight;

                // 绘制箭头
                path.moveTo(arrowX - getLeft(),getHeight());
                path.lineTo(startX1,getHeight()- arrowHeight);
                path.lineTo(endX1,getHeight()- arrowHeight);
                path.lineTo(arrowX - getLeft(),getHeight());
                break;

            case SHOW_LEFT:

                break;

            case SHOW_RIGHT:

                break;
        }

        // The closed triangle is filled with the same paint, so box and arrow read as one shape.
        path.close();
        canvas.drawPath(path,paint);
        // The bubble is painted before super.onDraw; children are drawn later in dispatchDraw, so
        // they appear on top of it.
        super.onDraw(canvas);
    }

    public enum ShowDirection{
        // 显示在指定控件上面
        SHOW_TOP,
        // 显示在指定控件左面
        SHOW_LEFT,
        // 显示在指定控件右面
        SHOW_RIGHT,
        // 显示在指定控件下面
        SHOW_BELOW,

    }
}
