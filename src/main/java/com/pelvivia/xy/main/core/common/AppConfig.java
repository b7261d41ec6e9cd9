/*
 * Static accessors over stored account fields, server-supplied settings and build facts. Account
 * fields are written with PrefsUtil.putString2 and read with PrefsUtil.getString under the key
 * constants below, with the empty string as the default. Server settings are only read, directly
 * from the "config" SharedPreferences through getSessionValue, and the numeric ones are parsed
 * with 0 as the fallback. Several methods are aliases that read one stored value under another
 * name, and three return fixed answers.
 */
package com.pelvivia.xy.main.core.common;

import android.content.Context;

import com.pelvivia.xy.main.BuildConfig;
import com.pelvivia.xy.main.common.PrefsUtil;

/**
 * The signed-in account as stored on this device (name, password, phone, object id and the
 * encrypted unlock flag), the values the backend's /init hands out (kept by the SDK in the same
 * "config" preferences), and the build flags. The account name is also the key of the unlock
 * flag, so getSource/getAccount read the name and getAuthCode/getUserFlag read the flag.
 */
public class AppConfig {
    /**
     * Each getter and setter pair must use the same key, so renaming a constant leaves values
     * already stored on a device unreadable.
     */
    private static final String NAME = "NAME";
    private static final String PASSWORD = "PASSWORD";
    private static final String PHONE_NUMBER = "PHONE_NUMBER";
    private static final String CMOB_FLAG = "CMOB_FLAG";
    private static final String OBJECT_ID = "OBJECT_ID";
    private static final String TEMP_FLAG = "TEMP_FLAG";
    private static final String LAST_DRAW_CHECK_DATE = "LAST_DRAW_CHECK_DATE";
    /**
     * Used when the session has no "iourl" value; getShareUrl then gives this plus "/share.html".
     */
    private static final String DEFAULT_IO_URL = "http://www.books.example";

    public static boolean isDebugBuild() {
        return BuildConfig.DEBUG;
    }

    public static boolean isReleaseBuild() {
        // The build type must match exactly, so a debug build or a custom type such as "staging"
        // gives false; this is not simply the opposite of isDebugBuild.
        return "release".equals(BuildConfig.BUILD_TYPE);
    }

    public static boolean isTrialMode(Context context) {
        return false;
    }

    /** The local book database carries the version code in its name (hbmdd112.db). */
    public static boolean isVersionedDb() {
        return true;
    }

    public static boolean isMp3Allowed() {
        return true;
    }

    /** Word data exists for the English (x3..) and Chinese (x4..) books. */
    public static boolean hasLocalData(String localPathFlag, Integer bookId) {
        return isEnglishCode(localPathFlag) || isChineseCode(localPathFlag);
    }

    public static boolean isEnglishCode(String localPathFlag) {
        // Only the second character counts: "a312" passes, while null, "3" and "x4" fail. The
        // length check keeps charAt(1) in range.
        return localPathFlag != null && localPathFlag.length() > 1 && localPathFlag.charAt(1) == '3';
    }

    public static boolean isChineseCode(String localPathFlag) {
        return localPathFlag != null && localPathFlag.length() > 1 && localPathFlag.charAt(1) == '4';
    }

    public static String getUserName(Context context) {
        return PrefsUtil.getString(context, NAME, "");
    }

    public static String getAccount(Context context) {
        // Reads the same stored name as getUserName, and getSource does too, so setUserName
        // changes all three results.
        return getUserName(context);
    }

    public static String getSource(Context context) {
        return getUserName(context);
    }

    public static void setUserName(Context context, String value) {
        PrefsUtil.putString2(context, NAME, value);
    }

    public static String getPassword(Context context) {
        return PrefsUtil.getString(context, PASSWORD, "");
    }

    public static void setPassword(Context context, String value) {
        PrefsUtil.putString2(context, PASSWORD, value);
    }

    public static String getPhoneNumber(Context context) {
        return PrefsUtil.getString(context, PHONE_NUMBER, "");
    }

    public static void setPhoneNumber(Context context, String value) {
        PrefsUtil.putString2(context, PHONE_NUMBER, value);
    }

    public static String getCmobFlag(Context context) {
        return PrefsUtil.getString(context, CMOB_FLAG, "");
    }

    public static String getUserFlag(Context context) {
        // getUserFlag and getAuthCode are both reads of CMOB_FLAG, which setCmobFlag and
        // setUserFlag both write.
        return getCmobFlag(context);
    }

    public static String getAuthCode(Context context) {
        return getCmobFlag(context);
    }

    public static void setCmobFlag(Context context, String value) {
        PrefsUtil.putString2(context, CMOB_FLAG, value);
    }

    public static void setUserFlag(Context context, String value) {
        setCmobFlag(context, value);
    }

    public static String getObjectId2(Context context) {
        return PrefsUtil.getString(context, OBJECT_ID, "");
    }

    public static void setObjectId(Context context, String value) {
        PrefsUtil.putString2(context, OBJECT_ID, value);
    }

    public static void setTempFlag(Context context, String value) {
        PrefsUtil.putString2(context, TEMP_FLAG, value);
    }

    public static String getLastDrawCheckDate(Context context) {
        return PrefsUtil.getString(context, LAST_DRAW_CHECK_DATE, "");
    }

    public static void setLastDrawCheckDate(Context context, String value) {
        PrefsUtil.putString2(context, LAST_DRAW_CHECK_DATE, value);
    }

    public static String getIoUrl(Context context) {
        String url = getSessionValue(context, "iourl");
        // A missing key and an empty stored string both fall back to DEFAULT_IO_URL, because
        // getSessionValue turns a missing key into "".
        return url.length() == 0 ? DEFAULT_IO_URL : url;
    }

    public static String getShareUrl(Context context) {
        return getIoUrl(context) + "/share.html";
    }

    public static int getLocalShowMode(Context context) {
        try {
            // The value may be stored as an int or as text; String.valueOf followed by parseInt
            // handles both. A missing key (""), "1.0" or other non-integer text throws, which
            // gives mode 0.
            return Integer.parseInt(getSessionValue(context, "LOCAL_SHOW_MODE"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Days between two fetches of the remote config (0: every start). */
    public static int getConfigRefreshRate(Context context) {
        try {
            // For example, a stored 3 or "3" gives 3, and a missing key gives 0.
            return Integer.parseInt(getSessionValue(context, "RDRC1"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static String getWxAppId(Context context) {
        return getSessionValue(context, "WX_APP_ID");
    }

    public static String getWxAppSecret(Context context) {
        return getSessionValue(context, "WX_APP_SE");
    }

    /** Values the SDK's /init stores, whatever their type; "" when absent. */
    private static String getSessionValue(Context context, String key) {
        // getAll is used instead of a typed getter because getString throws ClassCastException
        // when the value was stored as an Integer, Long or Boolean.
        Object value = context.getSharedPreferences("config", Context.MODE_PRIVATE).getAll().get(key);
        return value == null ? "" : String.valueOf(value);
    }
}
