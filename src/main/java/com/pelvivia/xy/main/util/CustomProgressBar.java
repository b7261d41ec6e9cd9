/*
 * Draws a circular progress indicator into an off-screen bitmap, which is then copied onto the
 * view's canvas. Each frame fills the bitmap with the progress background colour and cuts a ring
 * with a DST_OUT stroke. Depending on the state flags, it then clears a pie wedge for sweep
 * progress, strokes a rotating arc for spin, or draws a filled disc with a cut-out pause icon.
 * startSpin, startSweep, pause and stop switch those flags, and a Handler on the constructing
 * thread's looper advances the spin angle every 15 ms and reposts itself. Geometry and paints are
 * set in onAttachedToWindow and the bitmap in onSizeChanged, so both must run before onDraw.
 */
package com.pelvivia.xy.main.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.pelvivia.xy.main.R;
import com.pelvivia.xy.main.common.LogUtil;

/**
 * 一个自定义的进度条控件
 * 增加了蒙层
 */
@SuppressLint("HandlerLeak")
public class CustomProgressBar extends View {

    //填充
    private Paint fillPaint;
    //基本圆形
    private Paint circlePaint;
    //空白
    private Paint clearPaint;
    //转圈的
    private Paint spinPaint;
    /**
     * Square the ring is drawn in, centred in the layout params size; innerBounds is inset from it
     * by twice the stroke width.
     */
    private RectF circleBounds;
    private RectF innerBounds;
    private int padding = 0;
    private boolean animated = true;
    /**
     * Degrees added on each 15 ms tick, so 6 gives about 400 degrees per second.
     */
    private int spinSpeed = 6;  // 每次转几度来动画
    private int strokeWidth = 6;
    private int circleColor = Color.GRAY;

    private int width = 100;
    private int height = 100;
    /**
     * Divisor for the spin arc: 360 / 12 gives a 30 degree arc.
     */
    private int barLengthRatio = 12;
    private float arcLength = 0;
    private int spinStrokeWidth = 6;
    private int spinColor = Color.RED;  //转动的颜色

    private boolean spinning; // 控制转

    private int spinAngle = 0;  //转动角度

    private int fillStrokeWidth = 6;

    private int fillColor = Color.RED;

    private static final double PI_VALUE = 3.141592653589793;

    private int clearStrokeWidth = 6;

    private int barColor = Color.RED;

    private int sweepProgress = 0;

    private boolean sweeping;

    public static final int STATE_SPIN = 1; //

    public static final int STATE_SWEEP = 2; //

    // 暂停
    private boolean paused = false;

    // 离屏画布
    Canvas canvas = null;

    // 缓存位图
    Bitmap buffer = null;

    // 绘制缓存位图的画笔
    private Paint bitmapPaint = null;

    /**
     * 做原点转动的动画
     */
    private Handler spinHandler = new Handler() {
        // The handler reposts itself every 15ms, so the spin continues until startSweep, pause, stop
        // or a detach from the window removes message 0.
        @Override
        public void handleMessage(Message msg) {
            // The angle wraps only after passing 360: with a speed of 6 the drawn angles run 0
            // through 360, then 366 is reset to 0.
            spinAngle += spinSpeed;
            if (spinAngle > 360) {
                spinAngle = 0;
            }
            // Reposting keeps one pending message per loop, and the spin continues until a caller
            // removes message 0.
            sendEmptyMessageDelayed(0, 15); // 延时15ms后执行
            invalidate();
        }
    };

    /**
     * 做空白圆圈逐渐减少的动画
     */
    private Handler sweepHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Clamps the wedge to a full circle; this handler draws once per message and does not
            // repost.
            if (sweepProgress > 360) {
                sweepProgress = 360;
            }
            invalidate();
        }
    };

    public CustomProgressBar(Context context) {
        super(context);
        initPaints();
    }

    public CustomProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attributes are read before initPaints, so the stroke widths copied there use the XML
        // strokeWidth.
        readAttributes(context.obtainStyledAttributes(attrs, R.styleable.CustomProgressbar));
        initPaints();
    }

    private void initPaints() {
        circlePaint = new Paint();
        fillPaint = new Paint();
        clearPaint = new Paint();
        spinPaint = new Paint();
        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setColor(getResources().getColor(R.color.progressbar_bg));
        // All three stroke widths copy strokeWidth once, here; later changes to strokeWidth do not
        // reach them.
        fillStrokeWidth = clearStrokeWidth = spinStrokeWidth = strokeWidth;
    }




    /**
     * 显示样式
     *
     * @param a
     */
    private void readAttributes(TypedArray a) {
        // Dimensions are truncated to int.
        circleColor = a.getColor(R.styleable.CustomProgressbar_progressCircleColor, circleColor);
        barColor = a.getColor(R.styleable.CustomProgressbar_progressBarColor, barColor);
        spinColor = a.getColor(R.styleable.CustomProgressbar_progressSpinColor, spinColor);
        barLengthRatio = (int) a.getDimension(R.styleable.CustomProgressbar_progressBarLength, barLengthRatio);
        padding = (int) a.getDimension(R.styleable.CustomProgressbar_progressPadding, padding);
        animated = a.getBoolean(R.styleable.CustomProgressbar_progressAnimated, animated);
        width = (int) a.getDimension(R.styleable.CustomProgressbar_progressWidth, width);
        height = (int) a.getDimension(R.styleable.CustomProgressbar_progressHeight, height);
        strokeWidth = (int) a.getDimension(R.styleable.CustomProgressbar_progressStrokeWidth, strokeWidth);
        fillColor = a.getColor(R.styleable.CustomProgressbar_progressFillColor, fillColor);
    }

    /**
     * 当view被载入窗口
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // 如果控件为匹配父窗口 的话 ，给一个默认的窗口大小
        if (getLayoutParams().width < 0 || getLayoutParams().height < 0) {
            ViewGroup.LayoutParams params = getLayoutParams();
            params.width = 100;
            params.height = 100;
        }
        // Geometry and paints are computed only here, so setters for colours, padding or bar ratio
        // take effect at the next attach.
        computeArcLength(width, height);
        computeBounds();
        configurePaints();
        // A spin stopped by onDetachedFromWindow goes on.
        if (spinning && !spinHandler.hasMessages(0)) {
            spinHandler.sendEmptyMessage(0);
        }
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        // The spin loop reposts itself; off screen it stops, and spinning stays set for the next attach.
        spinHandler.removeMessages(0);
        super.onDetachedFromWindow();
    }

    /**
     * 计算圆弧长度
     */
    private void computeArcLength(int w, int h) {
        // Example: w 100, padding 0 and ratio 12 give 100 × π / 12, about 26.2 px, one twelfth of
        // the circumference.
        arcLength = (float) ((float) (w - (padding * 2)) * PI_VALUE) / barLengthRatio;
    }

    /**
     * 设置画笔
     */
    private void configurePaints() {
        circlePaint.setColor(circleColor);
        circlePaint.setAntiAlias(true);
        circlePaint.setDither(true);
        // DST_OUT erases the bitmap under the stroke, leaving a transparent ring in the background
        // fill.
        circlePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        circlePaint.setStrokeWidth(strokeWidth);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeJoin(Paint.Join.ROUND); // 设置画笔的结合连接处，让两个相邻短线用一个较粗弧线短接
        circlePaint.setStrokeCap(Paint.Cap.ROUND);

        fillPaint.setColor(fillColor);
        fillPaint.setAntiAlias(true);
        fillPaint.setDither(true);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setStrokeWidth(fillStrokeWidth);
        circlePaint.setStrokeJoin(Paint.Join.ROUND);
        circlePaint.setStrokeCap(Paint.Cap.ROUND);

        clearPaint.setColor(barColor);
        clearPaint.setAntiAlias(true);
        clearPaint.setDither(true);
        // CLEAR sets the covered pixels to transparent whatever the paint colour, so barColor does
        // not appear in the output.
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        clearPaint.setStyle(Paint.Style.FILL);
        clearPaint.setStrokeWidth(clearStrokeWidth);

        spinPaint.setColor(spinColor);
        spinPaint.setAntiAlias(true);
        spinPaint.setStyle(Paint.Style.STROKE);
        spinPaint.setStrokeWidth(spinStrokeWidth);
    }

    /**
     * 计算界限
     */
    private void computeBounds() {
        // Example: params 200 × 200 and width and height 100 give circleBounds (50, 50, 150, 150);
        // with strokeWidth 6 the inner oval is inset by 12 to (62, 62, 138, 138).
        circleBounds = new RectF((getLayoutParams().width - width) / 2, (getLayoutParams().height - height) / 2, (getLayoutParams().width + width) / 2, (getLayoutParams().height + height) / 2);
        // 计算内部的空白内容
        innerBounds = new RectF(circleBounds.left + strokeWidth * 2, circleBounds.top + strokeWidth * 2,
                circleBounds.right - strokeWidth * 2, circleBounds.bottom - strokeWidth * 2);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The bitmap matches the new view size; onDraw draws into it through the canvas field,
        // which its parameter of the same name hides.
        buffer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(buffer);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 填充背景色
        this.canvas.drawColor(getResources().getColor(R.color.progressbar_bg));
        // 图像上画一个圆弧
        this.canvas.drawArc(circleBounds, 360, 360, false, circlePaint);
        // Every frame first refills the bitmap and recuts the ring, so cut-outs from earlier
        // frames do not persist; the sweep wedge is cleared next and the spin arc is stroked over
        // it.
        if (sweeping)
            drawSweep(this.canvas);
        if (spinning)
            drawSpin(this.canvas);
        // Pause clears the inner disc, refills it with fillColor, then clears two bars: with
        // strokeWidth 6 the left bar spans centre−9 to centre−3 in x, the right centre+3 to
        // centre+9, both 18 px tall.
        if (paused) {
            // 创建内部空白
            this.canvas.drawOval(innerBounds, clearPaint);
            this.canvas.drawOval(innerBounds, fillPaint);
            // 暂停图标
            // 线长度
            int h = strokeWidth;

            //左侧暂停:
            this.canvas.drawRect((int) (innerBounds.centerX() - h * 1.5), (int) (innerBounds.centerY() - h * 1.5), (int) (innerBounds.centerX() - h * 0.5), (int) (innerBounds.centerY() + h * 1.5), clearPaint);
            // 右侧暂停
            this.canvas.drawRect((int) (innerBounds.centerX() + h * 0.5), (int) (innerBounds.centerY() - h * 1.5), (int) (innerBounds.centerX() + h * 1.5), (int) (innerBounds.centerY() + h * 1.5), clearPaint);
            LogUtil.log("ProgressBar","\u8fdb\u5165\u6682\u505c\u7ed8\u5236\u6682\u505c\u56fe\u6807");
        }else{
            LogUtil.log("ProgressBar","\u4e0d\u7ed8\u5236");
        }

        // 将缓存位图绘制到画布
        canvas.drawBitmap(buffer, 0, 0, bitmapPaint);
    }

    /**
     * 绘制空白圆圈
     * @param canvas
     */
    private void drawSweep(Canvas canvas) {
        // Starts at −90 degrees, the top, and clears sweepProgress degrees clockwise as a filled
        // wedge, so 90 empties a quarter of the disc.
        canvas.drawArc(circleBounds, -90, sweepProgress, true, clearPaint);
    }

    /**
     * 绘制转动的圆弧
     * @param canvas
     */
    private void drawSpin(Canvas canvas) {
        // The arc length is 360 / barLengthRatio in integer degrees, starting spinAngle degrees
        // clockwise from the top.
        canvas.drawArc(circleBounds, spinAngle - 90, 360 / barLengthRatio, false, spinPaint);
    }

    /**
     * 开始
     */
    public void startSpin() {
        spinning = true;
        sweeping = false;
        // The hasMessages check keeps a single repost loop; a second loop would double the spin
        // speed.
        if (!spinHandler.hasMessages(0)) {
            spinHandler.sendEmptyMessage(0);
        }
        paused = false;
    }

    /**
     * 开始做空白圈圈动画
     * @param length
     */
    public void startSweep(int length) {
        paused = false;
        spinning = false;
        sweeping = true;

        // Stops the spin loop; the sweep is drawn once for each startSweep call.
        spinHandler.removeMessages(0); // 清空转动动画

        sweepProgress = length;
        sweepHandler.sendEmptyMessage(0); // 开始做空白圆圈的动画
    }

    //暂停
    public void pause() {
        paused = true;
        spinning = false;
        // sweeping stays set, so the cleared wedge remains visible under the pause icon.
        spinHandler.removeMessages(0);
        sweepHandler.removeMessages(0); // 清空空白圆圈的动画
        invalidate();
    }

    public boolean isPaused() {
        return paused;
    }

    //停止所有的绘制
    public void stop() {
        // Neither invalidates nor clears paused; the last frame stays on screen until the next
        // redraw.
        spinning = false;
        sweeping = false;
        spinHandler.removeMessages(0);
        sweepHandler.removeMessages(0); // 清空空白圆圈的动画
    }

    public int getBarLengthRatio() {
        return barLengthRatio;
    }

    public void setBarLengthRatio(int barLengthRatio) {
        this.barLengthRatio = barLengthRatio;
    }

    public float getSpinSpeed() {
        return spinSpeed;
    }

    public void setSpinSpeed(int spinSpeed) {
        this.spinSpeed = spinSpeed;
    }

    public float getPadding() {
        return padding;
    }

    public void setPadding(int padding) {
        this.padding = padding;
    }

    public void setCircleColor(int circleColor) {
        this.circleColor = circleColor;
    }

    public void setBarColor(int color) {
        barColor = color;
    }

    public int getSweepProgress() {
        return sweepProgress;
    }

    public void setSweepProgress(int sweepProgress) {
        // No invalidate here; the new value shows on the next draw.
        this.sweepProgress = sweepProgress;
    }
}
