/*
 * Animates this RelativeLayout's own height between 0 and its natural content height to collapse
 * or expand it. measureTarget calls RelativeLayout's onMeasure through reflection with an
 * unbounded height to find that natural height. animate then drives layoutParams.height with a
 * ValueAnimator. expand, collapse and toggle share the expanded and animating flags, and the
 * animation is skipped when one is already running.
 */
package com.pelvivia.xy.main.util;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import java.lang.reflect.Method;

/**
 * 一个可以展示的，可以收起的控件
 */

public class ExpandLayout extends RelativeLayout {

    private boolean expanded;

    private long animationDuration;

    private View target;

    private int targetHeight; // 动画时的目标高度

    private boolean animating;

    public ExpandLayout(Context context) {
        this(context,null);
    }

    public ExpandLayout(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public ExpandLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init(){
        target = this;
        expanded = true;
        animationDuration = 300;

        // In the constructor the view has no parent yet, so the call fails and targetHeight stays
        // 0; expand and collapse measure again while it is still 0.
        measureTarget();
    }

    /**
     * 设置当前是否展开
     */
    public void setExpanded(boolean expanded1){
        this.expanded = expanded1;
        measureTarget();
    }

    /**
     * 设置动画时间
     */
    public void setAnimationDuration(long duration){
        this.animationDuration = duration;
    }

    /**
     * 利用反射量一量要达到的高度
     */
    private void measureTarget(){
        // 通过反射获取控件的方法，量量控件的高度
        try{
            // onMeasure is declared by RelativeLayout, not by this class. Any failure is ignored,
            // and the height from the last measure pass is kept.
            Method m = RelativeLayout.class.getDeclaredMethod("onMeasure",int.class, int.class);
            m.setAccessible(true);

            // Width is capped at the parent's measured width and height is UNSPECIFIED, so the
            // measured height is the full content height.
            m.invoke(target, MeasureSpec.makeMeasureSpec(((View)target.getParent()).getMeasuredWidth(), MeasureSpec.AT_MOST)
                    ,MeasureSpec.makeMeasureSpec(0,MeasureSpec.UNSPECIFIED));
        }catch (Exception e){
        }
        targetHeight = target.getMeasuredHeight();
    }

    public static void setViewHeight(View target,int height){
        // The new height takes effect on the next layout pass, which requestLayout schedules.
        target.getLayoutParams().height = height;
        // 请求布局改变
        target.requestLayout();
    }

    /**
     * Builds and starts a fresh animator on each call; half the duration is a start delay and half
     * is motion, so 300 ms gives a 150 ms wait, then 150 ms of change.
     */
    private void animate(long duration){
        ValueAnimator animator;

        if (expanded){
            // The direction comes from expanded, which the caller sets just before calling.
            animator = ValueAnimator.ofFloat(0,targetHeight);
        }else{
            animator = ValueAnimator.ofFloat(targetHeight,0);
        }

        // 动画持续时间
        animator.setDuration(duration /2 );
        // 动画开始延时
        animator.setStartDelay(duration /2 );

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // The animated float is truncated to int before it becomes the height.
                int h = (int)(float)valueAnimator.getAnimatedValue();
                setViewHeight(target,h);

                // animating clears when the truncated value lands on an end value, targetHeight or
                // 0.
                if (h == targetHeight || h == 0)
                    animating = false;
            }
        });
        animator.start();
        // Set right after start, so expand and collapse ignore further calls until an update
        // reaches an end value.
        animating = true;
    }

    public boolean isExpanded(){
        return expanded;
    }

    public void collapse(){
        setVisibility(VISIBLE);
        if (targetHeight == 0) measureTarget();

        // The flag is checked after the visibility change and measuring, so the view is made
        // visible even when the call is ignored.
        if (animating) return;
        expanded = false;
        animate(animationDuration);
    }

    public void expand(){
        setVisibility(VISIBLE);

        if (targetHeight == 0) measureTarget();
        if (animating) return;
        expanded = true;
        animate(animationDuration);
    }

    public void toggle(){
        if (expanded) collapse();
        else expand();
    }

}
