/*
 * Adds a tap-to-clear icon at the right end of an EditText. The icon is the right compound
 * drawable and is shown only while the field has focus and holds text; onFocusChange and
 * onTextChanged keep it in step, and an ACTION_UP over it empties the text. A static helper also
 * builds a short horizontal shake animation.
 */
package com.pelvivia.xy.main.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;

import com.pelvivia.xy.main.R;

/**
 * 显示可以删除的EditText
 */
public class ClearEditText extends AppCompatEditText implements TextWatcher,View.OnFocusChangeListener {

    /**
     * Kept even while hidden, so it can be put back into slot 2 of the compound drawables.
     */
    private Drawable clearDrawable;

    // 控制焦点
    private boolean focused;

    public ClearEditText(Context context) {
        this(context,null);
    }

    public ClearEditText(Context context, AttributeSet attrs) {
        // Passing editTextStyle keeps the platform EditText look when no style is given.
        this(context, attrs,android.R.attr.editTextStyle);
    }

    public ClearEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initClearIcon();
    }

    private void initClearIcon(){
        // Index 2 is the right drawable; one set in XML is used instead of the bundled
        // clear_edittext resource.
        clearDrawable = getCompoundDrawables()[2];
        if (clearDrawable == null){
            clearDrawable = ContextCompat.getDrawable(getContext(),R.drawable.clear_edittext);
        }

        // setCompoundDrawables uses the drawable's bounds as they are, so they must be set to the
        // intrinsic size first or the icon has no size.
        clearDrawable.setBounds(0,0,clearDrawable.getIntrinsicWidth(),clearDrawable.getIntrinsicHeight());

        // 默认隐藏清除图标
        setClearIconVisible(false);

        // 设置焦点改变监听事件
        setOnFocusChangeListener(this);

        // 设置输入框文字改变事件监听
        addTextChangedListener(this);
    }

    /**
     * 点击输入框的 x显示区域，清除文字
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP){
            if (getCompoundDrawables()[2] != null){
                // The hit area runs from where the right padding block starts, which holds the
                // icon, to where the plain right padding starts, so only touches over the icon
                // clear the text.
                if (event.getX() > (getWidth() - getTotalPaddingRight()) && (event.getX() < (getWidth() - getPaddingRight()))){
                    // Clearing fires onTextChanged, which hides the icon while the field is
                    // focused.
                    setText("");
                }
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * 焦点发生变化时，决定当前是否有删除图标显示
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        this.focused = hasFocus;

        if (hasFocus){
            setClearIconVisible(getText().length() > 0 );
        }else{
            setClearIconVisible(false);
        }
    }

    /**
     * 设置当前清除图标是否显示
     */
    protected void setClearIconVisible(boolean visiable){
        Drawable right = visiable ? clearDrawable : null;

        // The other three compound drawables are passed back unchanged, so only the right one is
        // swapped.
        setCompoundDrawables(getCompoundDrawables()[0],getCompoundDrawables()[1],right,getCompoundDrawables()[3]);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * 当输入内容发生变化时，如果长度>0 并且当前的焦点是选中，所以显示删除图标
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (focused){
            setClearIconVisible(s.length() > 0);
        }
    }

    /**
     * 晃动动画
     */
    public void setShakeAnimation(){
        setAnimation(createShakeAnimation(5));
    }

    /**
     * Moves the view along x by up to 10 px each way; CycleInterpolator(count) fits count swings
     * into the 1000 ms, so 5 gives one swing every 200 ms.
     */
    public static Animation createShakeAnimation(int count){

        TranslateAnimation translate = new TranslateAnimation(0,10,0,0);
        translate.setInterpolator(new CycleInterpolator(count));
        translate.setDuration(1000);
        return translate;
    }

    public boolean isInputFocused(){
        return focused;
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
