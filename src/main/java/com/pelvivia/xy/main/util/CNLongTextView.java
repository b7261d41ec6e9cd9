package com.pelvivia.xy.main.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatTextView;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;

/**
 * 一个长文本优化展示控件
 * 1:首行缩进 两个字符
 * 2:除最后一行，其他的行都会左右对齐
 * 3:文字大小不变，文字间距变大(字体左右)
 * 4:针对非英文
 */

public class CNLongTextView extends AppCompatTextView {

    // 当前绘制文字离顶部的距离
    private int currentY;

    /**
     * Set in onDraw. drawJustifiedLine spreads each line's leftover width against this value.
     */
    private int viewWidth;

    public CNLongTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        TextPaint paint = getPaint();

        // 画笔预设颜色
        paint.setColor(getCurrentTextColor());

        // 给画笔所有状态
        paint.drawableState = getDrawableState();

        // 获取view 宽度
        viewWidth = getMeasuredWidth();

        String text = getText().toString();

        Layout layout = null;

        int lineHeight = 0;

        // 初始绘制到第几行
        int lineNumber = 0;
        // 当前绘制文字顶部距离
        currentY = 0;
        // 当前绘制文字底部距离
        currentY += (int) getTextSize();
        // 利用textview 来构造layout 文字布局管理器
        layout = getLayout();
        // 如果布局为空，中断绘制
        if (layout == null)
            return;


        /**
         * 获取行高
         */
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        // Line step is the font's ascent-to-descent height scaled by the TextView line spacing.
        // For example, ascent -30 and descent 8 give 38; with multiplier 1.2 and add 4 that is
        // 49.6, truncated to 49.
        int textHeight = (int) Math.ceil(fontMetrics.descent - fontMetrics.ascent);

        lineHeight = (int) (textHeight * layout.getSpacingMultiplier() + layout.getSpacingAdd() * 1);

        while (lineNumber < layout.getLineCount()) {
            // 返回第lineNumber行文字起始位置
            int start = layout.getLineStart(lineNumber);
            // 返回第lineNumber行 文字结束位置
            int end = layout.getLineEnd(lineNumber);
            // 获取第lineNumber行文字所占宽度 跟text有关，跟实际draw的mTextPaint无关
            float width = StaticLayout.getDesiredWidth(text, start, end, getPaint());
            // 获取第lineNumber行内容
            String lineString = text.substring(start, end);

            //进入文字绘制程序
            if (lineNumber < layout.getLineCount() - 1) {

                // Only lines that end by wrapping are justified. A line ending in '\n' ends a
                // paragraph and is drawn as is, like the last line.
                if (!isWrappedLine(lineString))
                    canvas.drawText(lineString, 0, currentY, paint);
                else
                    // 左右对齐，并且首行缩进2个字符
                    drawJustifiedLine(canvas, start, lineString, width);

            } else {
                // 最后一行,不用绘制对齐
                canvas.drawText(lineString, 0, currentY, paint);
            }
            // 当前整体垂直移动
            currentY += lineHeight;
            // 绘制索引
            lineNumber++;

        }
    }

    /**
     * 绘制左右对齐，并且首行缩进两个字符
     *
     * @param canvas
     * @param lineString    当前行文字
     * @param lineTextWidth 当前行文字所占宽度
     */
    private void drawJustifiedLine(Canvas canvas, int ww, String lineString, float lineTextWidth) {
        // 下一个字符x坐标
        float xPosition = 0;

        // 首行左端开始坐标
        if (startsWithIndent(ww, lineString)) {
            // The two leading spaces keep their natural width and are not stretched.
            canvas.drawText("  ", xPosition, currentY, getPaint());
            xPosition += StaticLayout.getDesiredWidth("  ", getPaint());
            lineString = lineString.substring(2);
        }

        // 该行文字间空格个数
        int blankCount = lineString.length() - 1;

        int startIndex = 0;

        // 前两个字符为全角空格的特殊处理
        if (lineString.length() > 2 && lineString.charAt(0) == '\u3000' && lineString.charAt(1) == '\u3000') {
            // Two leading ideographic spaces are drawn together at natural width and skipped by
            // the stretched loop below.
            String leadingSpaces = lineString.substring(0, 2);
            startIndex += 2;
            float componentWidth = StaticLayout.getDesiredWidth(leadingSpaces, getPaint());
            canvas.drawText(leadingSpaces, xPosition, currentY, getPaint());
            xPosition += componentWidth;
        }

        // 因为存在首行缩进，还要绘制两个空格，并且出去2字符字符，每个空格距离需要变大
        float gap = ((float) viewWidth - lineTextWidth) / blankCount;


        // Every remaining character is drawn on its own, followed by the gap. For example, a 300px
        // view, a 280px line and 11 characters give 10 gaps, so the gap is 2px.
        for (int j = startIndex; j < lineString.length(); j++) {
            // 获取每个字符
            String character = String.valueOf(lineString.charAt(j));
            // 该字体长度
            float componentWidth = StaticLayout.getDesiredWidth(character, getPaint());
            canvas.drawText(character, xPosition, currentY, getPaint());
            xPosition += componentWidth + gap;
        }
    }

    /**
     * 是否以两个空格开头
     *
     * @param String
     * @return
     */
    private boolean startsWithIndent(int index, String String) {

        // Requiring more than three characters leaves the caller at least two after its substring(2).
        return String.length() > 3 && String.charAt(0) == '\u0020' && String.charAt(1) == '\u0020';
    }

    /**
     * 是否需要左右对齐（行尾不是换行符）
     *
     * @param str
     * @return
     */
    private boolean isWrappedLine(String str) {
        // A null or empty line counts as not wrapped and is drawn plain.
        return str != null && str.length() != 0 && str.charAt(str.length() - 1) != '\n';
    }
}
