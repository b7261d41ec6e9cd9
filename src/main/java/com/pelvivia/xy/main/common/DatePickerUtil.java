/*
 * Builds a Holo-themed date dialog that takes and reports months counted from 1. show and create
 * differ only in which listener method receives the chosen date. Neither method displays the
 * dialog, so the caller must show the returned Dialog. Cancelling always reaches onCancel.
 */
package com.pelvivia.xy.main.common;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.View;
import android.widget.DatePicker;

/**
 * 日期选择对话框。月份从 1 开始；monthOnly 为 true 时只选年月。
 */
public class DatePickerUtil {

    /**
     * The date callbacks have empty defaults, so a caller overrides only the one that matches show
     * or create; onCancel must always be implemented.
     */
    public interface OnDateSelectListener {
        default void onDateSet(int year, int month, int day) {
        }

        default void onDateSelected(int year, int month, int day) {
        }

        void onCancel();
    }

    /**
     * 选定后回调 onDateSet。
     */
    public static Dialog show(Context context, boolean monthOnly, String title, int year, int month, int day, final OnDateSelectListener listener) {
        return build(context, monthOnly, title, year, month, day, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int y, int m, int d) {
                // DatePicker counts months from 0, so March arrives as 2 and is reported as 3.
                listener.onDateSet(y, m + 1, d);
            }
        }, listener);
    }

    /**
     * 选定后回调 onDateSelected。
     */
    public static Dialog create(Context context, boolean monthOnly, String title, int year, int month, int day, final OnDateSelectListener listener) {
        return build(context, monthOnly, title, year, month, day, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int y, int m, int d) {
                listener.onDateSelected(y, m + 1, d);
            }
        }, listener);
    }

    private static Dialog build(Context context, boolean monthOnly, String title, int year, int month, int day,
                                DatePickerDialog.OnDateSetListener onDateSetListener, final OnDateSelectListener listener) {
        // The month is reduced by 1 here, the reverse of the +1 in the callbacks, so passing 3
        // opens the dialog on March.
        DatePickerDialog dialog = new DatePickerDialog(context, AlertDialog.THEME_HOLO_LIGHT, onDateSetListener, year, month - 1, day);
        dialog.setTitle(title);
        if (monthOnly) {
            // The day column is found through the platform's internal "day" id. If that id is not
            // found, the full date picker stays visible.
            View dayView = dialog.getDatePicker().findViewById(Resources.getSystem().getIdentifier("day", "id", "android"));
            if (dayView != null) {
                dayView.setVisibility(View.GONE);
            }
        }
        // This fires on back or an outside touch, not when a date is set.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                listener.onCancel();
            }
        });
        return dialog;
    }
}
