/*
 * A bordered view that draws a red outline around its own bounds and can move and resize itself to
 * a target rectangle. animateToRect runs a three-second animation of scale and translation from
 * the starting rectangle to the target. It stores the target rectangle in fields so that the end
 * listener can later apply it as real layout parameters. Each animation frame triggers a redraw so
 * the outline follows the view.
 */
package com.pelvivia.xy.main;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MyRectHasBorderAnimationView extends View implements ValueAnimator.AnimatorUpdateListener {
    /**
     * Holds this view so the anonymous end listener can reach it.
     */
    private MyRectHasBorderAnimationView animatedView;
    /**
     * Target margins and size in pixels, truncated from the float arguments. They are kept here
     * because they are only used when the animation ends.
     */
    int leftMargin=0;
    int topMargin=0;
    int targetWidth=0;
    int targetHeight=0;

    public MyRectHasBorderAnimationView(Context context) {
        super(context);
        animatedView=this;
    }

    public MyRectHasBorderAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        animatedView=this;
    }

    public MyRectHasBorderAnimationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        animatedView=this;
    }

    /**
     * 我们主要做的就是对该view（带border的朋友view）周边信息的放大和移动
     * 这里的fromLeft，fromTop，fromWidth，fromHeight是本view初始的尺寸数据，而toLeft，toTop，toWidth，toHeight则是要达到的目标数据
     * 通过放大，以及平移，可以基本达到这个效果
     */
    public boolean animateToRect(float fromLeft,float fromTop,float fromWidth,float fromHeight,float toLeft,float toTop,float toWidth,float toHeight) {
        leftMargin = (int) toLeft;
        topMargin = (int) toTop;
        targetWidth = (int) toWidth;
        targetHeight = (int) toHeight;

        // Scale ratios need fromWidth and fromHeight to be nonzero. For example, going from a
        // width of 100 to a width of 200 animates scaleX from 1.0 to 2.0.
        ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(this, "scaleX",1.0f, toWidth/fromWidth);
        scaleXAnim.addUpdateListener(this);
        ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(this, "scaleY",1.0f, toHeight/fromHeight);
        scaleYAnim.addUpdateListener(this);
        // Translation is the offset between the two left/top positions. For example, fromLeft 10
        // and toLeft 50 move translationX from 0 to 40.
        ObjectAnimator transLateXAnim = ObjectAnimator.ofFloat(this, "translationX",0,toLeft - fromLeft);
        transLateXAnim.addUpdateListener(this);
        ObjectAnimator transLateYAnim = ObjectAnimator.ofFloat(this, "translationY",0,toTop - fromTop);
        transLateYAnim.addUpdateListener(this);

        AnimatorSet animSet = new AnimatorSet();
        // All four animators run together over the same 3000 ms, so size and position arrive at
        // the target at the same moment.
        animSet.playTogether(scaleXAnim, scaleYAnim, transLateXAnim, transLateYAnim);
        animSet.setDuration(3000);
        animSet.start();
        animSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Rebuilds the params as FrameLayout params, with the target size, margins and
                // top-left gravity. This makes the laid-out position match where the animation
                // ended.
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(animatedView.getLayoutParams());
                lp.width = targetWidth;
                lp.height = targetHeight;
                lp.gravity = Gravity.LEFT | Gravity.TOP;
                lp.leftMargin = leftMargin;
                lp.topMargin = topMargin;
                animatedView.setLayoutParams(lp);
                // The layout now has the target rect, so the animated transform is taken off.
                animatedView.setScaleX(1.0f);
                animatedView.setScaleY(1.0f);
                animatedView.setTranslationX(0);
                animatedView.setTranslationY(0);
                invalidate();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Rect rect = canvas.getClipBounds();
        // Rect's right and bottom are exclusive, so they are pulled in by one pixel to keep those
        // edges of the stroke inside the drawn area.
        rect.bottom -= 1;
        rect.right -= 1;
        Paint paint = new Paint();
        paint.setColor(getResources().getColor(android.R.color.holo_red_dark));
        paint.setStrokeWidth(5);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(rect,paint);
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // Each of the four animators calls this on every frame, so the border is redrawn as the
        // view changes.
        this.invalidate();
    }
}
