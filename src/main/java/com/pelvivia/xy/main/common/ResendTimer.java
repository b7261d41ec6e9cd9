/*
 * Runs a countdown on a text view: each tick disables the view and shows the seconds left, and
 * finishing or reset re-enables it with the resend text.
 */
package com.pelvivia.xy.main.common;

import android.os.CountDownTimer;
import android.widget.TextView;

/**
 * 重发倒计时Timer
 */

public class ResendTimer extends CountDownTimer {
    private TextView codeText;

    /**
     * @param millisInFuture    总时长
     * @param countDownInterval 间隔时间
     * @param textView          显示倒计时的控件
     */
    public ResendTimer(long millisInFuture, long countDownInterval, TextView textView) {
        super(millisInFuture, countDownInterval);
        this.codeText = textView;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        if (codeText != null) {
            // Integer division truncates, so 59,900 ms left shows 59.
            codeText.setText(millisUntilFinished / 1000 + "秒后重发");
            codeText.setEnabled(false);
        }
    }

    @Override
    public void onFinish() {
        if (codeText != null) {
            codeText.setEnabled(true);
            codeText.setText("重新发送");
        }
    }

    public void reset() {
        // cancel does not call onFinish, so reset restores the view itself.
        cancel();
        if (codeText != null) {
            codeText.setEnabled(true);
            codeText.setText("重新发送");
        }
    }
}
