/*
 * Holds app settings as a CmobObject with field defaults and mirrors them into preferences.
 * save2Local writes each field under its own PrefsUtil key, running some through
 * FileUtil.encryptString. The static getters read those keys back, decrypt the same ones, and
 * apply fallbacks or lower bounds. For each setting, the save and read sides must agree on key
 * name and on whether the value is encrypted. The last refresh dates for user and book data use
 * separate encrypted keys that only their own setters write.
 */
package com.pelvivia.xy.main.bean;

import android.content.Context;

import cn.bmob.minisdk.CmobObject;

import com.pelvivia.xy.main.core.common.AppConfig;
import com.pelvivia.xy.main.common.FileUtil;
import com.pelvivia.xy.main.common.PrefsUtil;
import com.pelvivia.xy.main.common.StringUtils;

public class ConfigC extends CmobObject {
    /**
     * The default "8" never reaches callers unchanged: after save2Local, getBoopri1 reads "8",
     * finds 8 below 12, and returns "12".
     */
    private String boopri1 = "8";
    private String boopri2 = "8";
    private String moreBookUrl = "http://www.books.example/morebook.html"; //更多好书链接
    private String moreBookApkUrl = "http://www.books.example/morebookapk.html"; //更多好书apk链接
    private Boolean isBindPhoneTip = false; //是否提示绑定手机号

    /**
     * Both intervals default to 0, are stored as encrypted decimal text, and are read back through
     * StringUtils.toInt with no lower bound.
     */
    private Integer refreshDateRateUser = 0; //获取用户信息间隔时间
    private Integer refreshDateRateBook = 0; //获取书籍数据间隔时间

    /**
     * The default 6 passes getBindDeviceNumMax's floor of 5 unchanged, while any saved value below
     * 5 reads back as 5.
     */
    private Integer bindDeviceNumMax = 6; //最多绑定设备数
    /**
     * smsSendSpan has no setter, so save2Local always writes this field's current value, 60 unless
     * something else changes it; the reader floors the result at 60.
     */
    private Integer smsSendSpan = 60; //短信发送时间间隔
    private String companyName = "示例工作室"; //公司名称
    private Boolean isShowAliPay = true;
    private Boolean isShowWeiXinPay = true;
    /**
     * Saved unencrypted under PLAY_RATE_A; when that key was never written, getPlayRateA returns
     * "" rather than this default.
     */
    private String playRateA = "samsung&GT-I9308I&4.3;samsung&SM-N9005&4.3;samsung&SM-G3509I&4.3;samsung" +
            "&SM-N9008V&4.3;samsung&GT-I9105&4.1.2;samsung&SCH-I679&4.3;samsung&SM-G7108V&4.3;samsun" +
            "g&GT-N7102&4.3;samsung&SM-N7508V&4.3;samsung&GT-I9082C&4.2.2;samsung&SM-G7106&4.3;s" +
            "amsung&GT-N7100&4.3"; //设备品牌&型号&系统版本，以分号分隔
    private Boolean isShowQQ = true;
    /**
     * getKfQQ's fallback for an absent key is a different literal from this field default.
     */
    private String kfQQ = "100000001"; //客服QQ
    /**
     * No default, so feedbackQuestion is null until setFeedbackQuestion runs; getFeedbackQuestion
     * substitutes built-in text when the stored value is empty or short.
     */
    private String feedbackQuestion;
    private Boolean isUseMyUpdate = false; //是否使用自己的升级功能
    /**
     * apkUrl has no setter and no default, and save2Local encrypts it under APK_URL.
     */
    private String apkUrl; //安装包下载地址
    /**
     * Defaults to true here, but isShowHuanXin and isHuanXinNeedLogin fall back to false when
     * their keys are absent.
     */
    private Boolean isShowHuanXin = true; //是否显示环信
    private Boolean isHuanXinNeedLogin = true; //环信是否需要登录
    private String notice=""; //公告信息
    private Boolean isShowMoreBook = false; //是否显示更多好书
    private Boolean isAllowBookRefresh = false; //是否允许刷新课本

    public String getBoopri1() {
        return boopri1;
    }

    public void setBoopri1(String boopri1) {
        this.boopri1 = boopri1;
    }

    public String getBoopri2() {
        return boopri2;
    }

    public void setBoopri2(String boopri2) {
        this.boopri2 = boopri2;
    }

    public String getMoreBookUrl() {
        return moreBookUrl;
    }

    public void setMoreBookUrl(String moreBookUrl) {
        this.moreBookUrl = moreBookUrl;
    }

    public String getMoreBookApkUrl() {
        return moreBookApkUrl;
    }

    public void setMoreBookApkUrl(String moreBookApkUrl) {
        this.moreBookApkUrl = moreBookApkUrl;
    }

    public Boolean getBindPhoneTip() {
        return isBindPhoneTip;
    }

    public void setBindPhoneTip(Boolean bindPhoneTip) {
        isBindPhoneTip = bindPhoneTip;
    }

    public Integer getRefreshDateRateUser() {
        return refreshDateRateUser;
    }

    public void setRefreshDateRateUser(Integer refreshDateRateUser) {
        this.refreshDateRateUser = refreshDateRateUser;
    }

    public Integer getRefreshDateRateBook() {
        return refreshDateRateBook;
    }

    public void setRefreshDateRateBook(Integer refreshDateRateBook) {
        this.refreshDateRateBook = refreshDateRateBook;
    }

    public Integer getBindDeviceNumMax() {
        return bindDeviceNumMax;
    }

    public void setBindDeviceNumMax(Integer bindDeviceNumMax) {
        this.bindDeviceNumMax = bindDeviceNumMax;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public Boolean getShowAliPay() {
        return isShowAliPay;
    }

    public void setShowAliPay(Boolean showAliPay) {
        isShowAliPay = showAliPay;
    }

    public Boolean getShowWeiXinPay() {
        return isShowWeiXinPay;
    }

    public void setShowWeiXinPay(Boolean showWeiXinPay) {
        isShowWeiXinPay = showWeiXinPay;
    }

    public String getKfQQ() {
        return kfQQ;
    }

    public void setKfQQ(String kfQQ) {
        this.kfQQ = kfQQ;
    }

    public Boolean getShowQQ() {
        return isShowQQ;
    }

    public void setShowQQ(Boolean showQQ) {
        isShowQQ = showQQ;
    }

    public String getPlayRateA() {
        return playRateA;
    }

    public void setPlayRateA(String playRateA) {
        this.playRateA = playRateA;
    }

    public String getFeedbackQuestion() {
        return feedbackQuestion;
    }

    public void setFeedbackQuestion(String feedbackQuestion) {
        this.feedbackQuestion = feedbackQuestion;
    }

    public Boolean getUseMyUpdate() {
        return isUseMyUpdate;
    }

    public void setUseMyUpdate(Boolean useMyUpdate) {
        isUseMyUpdate = useMyUpdate;
    }

    public Boolean getShowHuanXin() {
        return isShowHuanXin;
    }

    public void setShowHuanXin(Boolean showHuanXin) {
        isShowHuanXin = showHuanXin;
    }

    public Boolean getHuanXinNeedLogin() {
        return isHuanXinNeedLogin;
    }

    public void setHuanXinNeedLogin(Boolean huanXinNeedLogin) {
        isHuanXinNeedLogin = huanXinNeedLogin;
    }

    public String getNotice() {
        return notice;
    }

    public void setNotice(String notice) {
        this.notice = notice;
    }

    public Boolean getShowMoreBook() {
        return isShowMoreBook;
    }

    public void setShowMoreBook(Boolean showMoreBook) {
        isShowMoreBook = showMoreBook;
    }

    public Boolean getAllowBookRefresh() {
        return isAllowBookRefresh;
    }

    public void setAllowBookRefresh(Boolean allowBookRefresh) {
        isAllowBookRefresh = allowBookRefresh;
    }

    /**
     * Delegates to getBoopri1, so the result carries the same floor of "12".
     */
    public static String getBooPri(final Context context) {
        return getBoopri1(context);
    }

    /**
     * Writes each field under a fixed key; the values for BOOPRI1, BOOPRI2, RDRU, RDRB, BDNM,
     * SMSSPAN, COMPANY_NAME and APK_URL are encrypted first, and the static readers decrypt
     * exactly those.
     */
    public void save2Local(final Context context) {
        PrefsUtil.putString2(context, "BOOPRI1", FileUtil.encryptString(context, boopri1));
        PrefsUtil.putString2(context, "BOOPRI2", FileUtil.encryptString(context, boopri2));
        PrefsUtil.putString2(context, "MORE_BOOK_URL", moreBookUrl);
        PrefsUtil.putString2(context, "MORE_BOOK_APK_URL", moreBookApkUrl);
        PrefsUtil.putBoolean2(context, "IS_BIND_PHONE_TIP", isBindPhoneTip);
        // ""+ turns each Integer into decimal text before encryption, so 30 becomes "30", while a
        // null Integer would become the text "null".
        PrefsUtil.putString2(context, "RDRU", FileUtil.encryptString(context, ""+refreshDateRateUser));
        PrefsUtil.putString2(context, "RDRB", FileUtil.encryptString(context, ""+refreshDateRateBook));
        PrefsUtil.putString2(context, "BDNM", FileUtil.encryptString(context, ""+bindDeviceNumMax));
        PrefsUtil.putString2(context, "SMSSPAN", FileUtil.encryptString(context, ""+smsSendSpan));
        PrefsUtil.putString2(context, "COMPANY_NAME", FileUtil.encryptString(context, companyName));
        PrefsUtil.putBoolean2(context, "IS_ALI_PAY", isShowAliPay);
        PrefsUtil.putBoolean2(context, "IS_WEIXIN_PAY", isShowWeiXinPay);
        PrefsUtil.putString2(context, "KFQQ", kfQQ);
        PrefsUtil.putBoolean2(context, "IS_SHOW_QQ", isShowQQ);
        PrefsUtil.putString2(context, "PLAY_RATE_A", playRateA);
        // Stored with each "<br/>" marker replaced by a newline, so getFeedbackQuestion returns
        // multi-line text directly.
        PrefsUtil.putString2(context, "FEEDBACK_QUESTION", StringUtils.replace(feedbackQuestion, "<br/>", "\n"));
        PrefsUtil.putBoolean2(context, "IS_USE_MY_UPDATE", isUseMyUpdate);
        PrefsUtil.putString2(context, "APK_URL", FileUtil.encryptString(context, apkUrl));
        PrefsUtil.putString2(context, "NOTICE", notice);
        PrefsUtil.putBoolean2(context, "IS_SHOW_HUANXIN", isShowHuanXin);
        PrefsUtil.putBoolean2(context, "IS_HUANXIN_NEED_LOGIN", isHuanXinNeedLogin);
        PrefsUtil.putBoolean2(context, "IS_SHOW_MOREBOOK", isShowMoreBook);
        PrefsUtil.putBoolean2(context, "IS_ALLOW_BOOK_REFRESH", isAllowBookRefresh);
    }

    public static String getBoopri1(final Context context) {
        // Decrypts the stored text and compares it as a number. Below 12 it returns "12",
        // otherwise the decrypted string as is: stored "8" gives "12", stored "15" gives "15".
        String val = FileUtil.decryptString(context, PrefsUtil.getString(context, "BOOPRI1", ""));
        return (StringUtils.toDouble(val)<12 ? "12" : val);
    }

    public static String getBoopri2(final Context context) {
        String val = FileUtil.decryptString(context, PrefsUtil.getString(context, "BOOPRI2", ""));
        return (StringUtils.toDouble(val)<12 ? "12" : val);
    }

    public static String getMoreBookUrl(final Context context) {
        // The fallback, built from AppConfig.getIoUrl plus a fixed page name, applies only when
        // MORE_BOOK_URL has never been written.
        return PrefsUtil.getString(context, "MORE_BOOK_URL", AppConfig.getIoUrl(context)+"/morebook.html");
    }

    public static String getMoreBookApkUrl(final Context context) {
        return PrefsUtil.getString(context, "MORE_BOOK_APK_URL", AppConfig.getIoUrl(context)+"/morebookapk.html");
    }

    public static boolean isBindPhoneTip(final Context context) {
        return PrefsUtil.getBoolean(context, "IS_BIND_PHONE_TIP", false);
    }

    public static int getRefreshDateRateUser(final Context context) {
        // The decrypted text goes straight to StringUtils.toInt with no lower bound, unlike
        // getBindDeviceNumMax and getSmsSendSpan.
        return StringUtils.toInt(FileUtil.decryptString(context, PrefsUtil.getString(context, "RDRU", "")));
    }

    public static int getRefreshDateRateBook(final Context context) {
        return StringUtils.toInt(FileUtil.decryptString(context, PrefsUtil.getString(context, "RDRB", "")));
    }

    public static int getBindDeviceNumMax(final Context context) {
        int num = StringUtils.toInt(FileUtil.decryptString(context, PrefsUtil.getString(context, "BDNM", "")));
        // Floors the decrypted count at 5: a saved 3 returns 5, and a saved 6 returns 6.
        return (num < 5 ? 5 : num);
    }

    public static int getSmsSendSpan(final Context context) {
        int span = StringUtils.toInt(FileUtil.decryptString(context, PrefsUtil.getString(context, "SMSSPAN", "")));
        // Floors the span at 60: a saved 30 returns 60, and a saved 90 returns 90.
        return (span < 60 ? 60 : span);
    }

    public static String getCompanyName(final Context context) {
        // No fallback is applied, so whatever decryptString yields for a missing key is returned
        // directly.
        return FileUtil.decryptString(context, PrefsUtil.getString(context, "COMPANY_NAME", ""));
    }

    public static boolean isShowAliPay(final Context context) {
        return PrefsUtil.getBoolean(context, "IS_ALI_PAY", true);
    }

    public static boolean isShowWeiXinPay(final Context context) {
        return PrefsUtil.getBoolean(context, "IS_WEIXIN_PAY", true);
    }

    public static String getKfQQ(final Context context) {
        return PrefsUtil.getString(context, "KFQQ", "100000002");
    }

    public static boolean isShowQQ(final Context context) {
        // Falls back to false when IS_SHOW_QQ is absent, although the field default is true.
        return PrefsUtil.getBoolean(context, "IS_SHOW_QQ", false);
    }

    public static boolean isShowHuanXin(final Context context) {
        return PrefsUtil.getBoolean(context, "IS_SHOW_HUANXIN", false);
    }

    public static boolean isHuanXinNeedLogin(final Context context) {
        return PrefsUtil.getBoolean(context, "IS_HUANXIN_NEED_LOGIN", false);
    }

    public static String getNotice(final Context context) {
        return PrefsUtil.getString(context, "NOTICE", "");
    }

    public static boolean isShowMoreBook(final Context context) {
        return PrefsUtil.getBoolean(context, "IS_SHOW_MOREBOOK", false);
    }

    public static boolean isAllowBookRefresh(final Context context) {
        return PrefsUtil.getBoolean(context, "IS_ALLOW_BOOK_REFRESH", false);
    }

    public static String getPlayRateA(final Context context) {
        return PrefsUtil.getString(context, "PLAY_RATE_A", "");
    }

    public static String getFeedbackQuestion(final Context context) {
        String question = PrefsUtil.getString(context, "FEEDBACK_QUESTION", "");
        // Stored text that is empty or shorter than 10 characters is replaced with the built-in
        // text, in which every entry is a question, "$", the answer with "\n" between steps, and a
        // closing "#".
        if (StringUtils.isEmpty(question) || StringUtils.length(question)<10) {
            question = "忘记密码了怎么办？$1.可点击登录页面里的“忘记密码”发送手机验证码重置；\n2.若没有绑定手机号，请提供账号、所购课本和之前登录过的设备品牌型号，留言给客服帮您重置。#" +
                    "已经支付购买了，仍然无法解锁？$1.请先到“我的”页面右上角“刷新”一下试试；\n2.购买信息与您购买时注册的账号永久绑定，请确认您当前已登录您购买时的账号，而不是另外新注册的账号；\n" +
                    "3.请确认您当前打开的课本与您购买的课本一致。#" +
                    "一个账号可以登录几台设备？$1.一个账号可以最多允许登录5台设备；\n2.可切换使用，不能同时登录使用。#" +
                    "账号能否在苹果设备通用？$1.可在苹果APP Store下载我们的“示例学习机”整合版，登录您的相同账号即可通用。#" +
                    "软件能否在电脑上使用？$1.电脑一般为Windows系统，需要先安装一个安卓模拟器，之后再下载安装我们的软件安装包（.apk格式）；\n" +
                    "2.安卓模拟器可以优先试用“夜神模拟器”，具体教程请自行百度搜索。#";
        }
        return question;
    }

    public static boolean isUseMyUpdate(final Context context) {
        return PrefsUtil.getBoolean(context, "IS_USE_MY_UPDATE", false);
    }

    public static String getLastRefreshDateUser(final Context context) {
        String dateUser = FileUtil.decryptString(context, PrefsUtil.getString(context, "LRDU", ""));
        // An empty decrypted value becomes the fixed fallback "1990-01-01", so callers always get
        // a date string.
        dateUser = (StringUtils.isEmpty(dateUser) ? "1990-01-01" : dateUser);
        return dateUser;
    }

    public static void setLastRefreshDateUser(final Context context, String refreshDateUser) {
        // LRDU is written only here, not by save2Local, and is encrypted so getLastRefreshDateUser
        // can decrypt it.
        PrefsUtil.putString2(context, "LRDU", FileUtil.encryptString(context, refreshDateUser));
    }

    public static String getLastRefreshDateBook(final Context context) {
        String dateBook = FileUtil.decryptString(context, PrefsUtil.getString(context, "LRDB", ""));
        dateBook = (StringUtils.isEmpty(dateBook) ? "1990-01-01" : dateBook);
        return dateBook;
    }

    public static void setLastRefreshDateBook(final Context context, String refreshDateBook) {
        // LRDB is written only here and read back decrypted by getLastRefreshDateBook.
        PrefsUtil.putString2(context, "LRDB", FileUtil.encryptString(context, refreshDateBook));
    }

    public static String getApkUrl(final Context context) {
        // Reads the value that save2Local encrypted from apkUrl, with no fallback.
        return FileUtil.decryptString(context, PrefsUtil.getString(context, "APK_URL", ""));
    }
}
