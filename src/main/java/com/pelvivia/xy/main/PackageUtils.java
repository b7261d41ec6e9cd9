package com.pelvivia.xy.main;

import android.content.Context;

import com.pelvivia.xy.main.bean.ConfigC;
import com.pelvivia.xy.main.common.AppUtils;
import com.pelvivia.xy.main.core.common.AppConfig;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * How often the app goes back to the server: each refresh is due when at least the configured
 * number of days (0: every start) has passed since its last date.
 */
public class PackageUtils {
    private static final String QQ_PACKAGE = "com.tencent.mobileqq";

    /** The remote config: the days come from the backend's /init (RDRC1). */
    public static boolean shouldFetchConfig(Context context) {
        return isDue(AppConfig.getLastDrawCheckDate(context), AppConfig.getConfigRefreshRate(context));
    }

    /** The book list: the days come from the remote config. */
    public static boolean shouldFetchBooks(Context context) {
        return isDue(ConfigC.getLastRefreshDateBook(context), ConfigC.getRefreshDateRateBook(context));
    }

    /** The signed-in user's data: the days come from the remote config. */
    public static boolean isRefreshAllowed(Context context) {
        return isDue(ConfigC.getLastRefreshDateUser(context), ConfigC.getRefreshDateRateUser(context));
    }

    /** Whether QQ is installed. */
    public static boolean isQqInstalled(Context context) {
        return AppUtils.isInstalled(context, QQ_PACKAGE);
    }

    private static boolean isDue(String lastDate, int days) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        try {
            Date last = format.parse(lastDate);
            Date today = format.parse(format.format(new Date()));
            return TimeUnit.MILLISECONDS.toDays(today.getTime() - last.getTime()) >= days;
        } catch (ParseException | NullPointerException e) {
            return true;
        }
    }
}
