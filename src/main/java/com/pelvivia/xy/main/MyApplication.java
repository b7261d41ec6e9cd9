/*
 * Application singleton that sets up the local book database, the Cmob backend, analytics, sharing
 * and the file downloader when the process starts, then keeps account, payment and refresh state
 * for the screens. onCreate stores the instance, copies the bundled database if needed, logs in
 * the SDKs and starts a book fetch. fetchBooks feeds remote BookC rows into saveBooks, which
 * rewrites the local Book table with download flags taken from files on disk. Account methods log
 * in with the saved name and password, enforce a device limit and push the current device id to
 * the server. Several in-memory counters limit retries and refreshes, and they start again at zero
 * in each new process.
 */
package com.pelvivia.xy.main;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.support.multidex.MultiDex;

import cn.bmob.minisdk.Cmob;
import cn.bmob.minisdk.CmobQuery;
import cn.bmob.minisdk.CmobUser;
import cn.bmob.minisdk.datatype.CmobQueryResult;
import cn.bmob.minisdk.expection.CmobException;
import cn.bmob.minisdk.listener.DeleteListener;
import cn.bmob.minisdk.listener.GetListener;
import cn.bmob.minisdk.listener.LoginListener;
import cn.bmob.minisdk.listener.SQLQueryListener;
import cn.bmob.minisdk.listener.UpdateListener;

import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.connection.FileDownloadUrlConnection;
import com.liulishuo.filedownloader.util.FileDownloadLog;
import com.pelvivia.xy.main.core.common.AppConfig;
import com.pelvivia.xy.main.common.AppUtils;
import com.pelvivia.xy.main.common.DateUtils;
import com.pelvivia.xy.main.common.DeviceInfo;
import com.pelvivia.xy.main.common.FileUtil;
import com.pelvivia.xy.main.common.LogUtil;
import com.pelvivia.xy.main.common.NetworkUtil;
import com.pelvivia.xy.main.common.PrefsUtil;
import com.pelvivia.xy.main.common.StringUtils;
import com.pelvivia.xy.main.common.ToastUtil;
import com.pelvivia.xy.main.activity.LoginActivity;
import com.pelvivia.xy.main.bean.Book;
import com.pelvivia.xy.main.bean.BookC;
import com.pelvivia.xy.main.bean.ConfigC;
import com.pelvivia.xy.main.bean.UserC;
import com.pelvivia.xy.main.download.FileNameHasher;
import com.pelvivia.xy.main.util.AesUtil;
import com.pelvivia.xy.main.util.CrashHandler;
import com.pelvivia.xy.main.util.HuanXinHelper;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.socialize.PlatformConfig;

import java.io.File;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.DbManager;
import org.xutils.ex.DbException;
import org.xutils.x;

/**
 * Description：APP全局类
 */

public class MyApplication extends Application {

    /**
     * Class name of the audio service; isPlaying matches it against running services and
     * stopPlaying uses it to build an explicit stop intent.
     */
    private static final String MUSIC_SERVICE = "com.pelvivia.xy.main.voice_draw.MusicPlayService";
    /**
     * Assigned in onCreate, so getInstance returns the live application object only after onCreate
     * has run.
     */
    private static MyApplication sInstance;
    /**
     * Opened lazily by getDb and then reused by every database method in this class.
     */
    private DbManager db;
    /**
     * Shared by all three config builders: getUserDaoConfig and getBookDaoConfig always replace
     * it, while getDefaultDaoConfig builds one only when it is still null and otherwise returns
     * whatever was stored last.
     */
    private DbManager.DaoConfig daoConfig;

    /**
     * Builds the config for the main book list database. Its file name carries the app version
     * code, so "hbmdd" with version code 12 becomes "hbmdd12.db".
     */
    public DbManager.DaoConfig getUserDaoConfig(String dbName) {
        // When the copy helper reports true, the download flags in the Book table are recomputed
        // from the files on disk.
        if (FileUtil.copyDatabaseIfMissing(getApplicationContext(), dbName)) {
            refreshLocalBooks();
        }

        daoConfig = new DbManager.DaoConfig()
                .setDbName(dbName + AppUtils.getVersionCode(getApplicationContext()) + ".db")
//                设置数据库名
                .setDbVersion(1);//设置数据库版本,每次启动应用时将会检查该版本号,
//         发现数据库版本低于这里设置的值将进行数据库升级并触发DbUpgradeListener
        return daoConfig;
    }

    /**
     * Builds the config for one book's own database, named after the book's content version. For
     * dbName "x" and version 3 the file is "x_3.db". If the book is missing, or the lookup throws,
     * the name stays "x.db".
     */
    public DbManager.DaoConfig getBookDaoConfig(String dbName, int id) {
        String bookDbName = dbName + ".db";
        try {
            Book book = getDb().findById(Book.class, id);
            if (book == null) {
                ToastUtil.showLongToastText(getApplicationContext(), "找不到该书,请尝试重启软件");
            } else {
                // The stored local zip version comes first. A value below 1 means none was
                // recorded, so the version is read from the book's plist file instead.
                int checkVersion = book.getZipVerCodeLocal();
                if (checkVersion < 1) {
                    checkVersion = FileUtil.readPlistVersion(getApplicationContext(), book);
                }

                bookDbName = dbName + "_" + checkVersion + ".db";
                // The app's private databases directory, built as the parent of the files
                // directory plus "/databases".
                String dbDir = getApplicationContext().getFilesDir()
                        .getParent() + "/databases";// 获得packpage下database文件的绝对路径
                File dbDirFile = new File(dbDir);
                File bookDB = new File(dbDirFile + File.separator + bookDbName);
                // The versioned database is copied only when its file is absent, so an existing
                // copy is never overwritten.
                if (!bookDB.exists()) {
                    FileUtil.copyDatabaseFile(getApplicationContext(), dbName, checkVersion);
                }
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        daoConfig = new DbManager.DaoConfig()
                .setDbName(bookDbName)
//                设置数据库名
                .setDbVersion(1);//设置数据库版本,每次启动应用时将会检查该版本号,
//         发现数据库版本低于这里设置的值将进行数据库升级并触发DbUpgradeListener
        return daoConfig;
    }

    /**
     * Builds a config only on the first call. Later calls return the cached daoConfig, even if
     * another builder replaced it in the meantime.
     */
    public DbManager.DaoConfig getDefaultDaoConfig(String dbName) {
        if (daoConfig == null) {
            FileUtil.copyDatabaseFallback(getApplicationContext(), dbName);
            daoConfig = new DbManager.DaoConfig()
                    .setDbName(dbName + AppUtils.getVersionCode(getApplicationContext()) + ".db")
//                设置数据库名
                    .setDbVersion(1);//设置数据库版本,每次启动应用时将会检查该版本号,
//         发现数据库版本低于这里设置的值将进行数据库升级并触发DbUpgradeListener
        }

        return daoConfig;
    }

    /**
     * Release and debug builds open a per-book versioned database; any other build type falls back
     * to the cached default config.
     */
    public DbManager.DaoConfig getDaoConfig(String dbName, int id) {
        if (AppConfig.isReleaseBuild() || AppConfig.isDebugBuild()) {
            return getBookDaoConfig(dbName, id);
        } else {
            return getDefaultDaoConfig(dbName);
        }
    }

    /**
     * Opens the main "hbmdd" database once and caches it. If opening throws, the error is logged
     * and null is returned, and the next call tries again.
     */
    public DbManager getDb() {
        if (db == null) {
            try {
            if (AppConfig.isReleaseBuild() || AppConfig.isDebugBuild()) {
                db = x.getDb(getUserDaoConfig("hbmdd"));
            } else {
                db = x.getDb(getDefaultDaoConfig("hbmdd"));
            }
            } catch (DbException e) {
                LogUtil.e("db", e);
            }
        }
        return db;
    }

    /**
     * Payment order number; it holds an empty string, never null, when no order is pending.
     */
    private String outTradeNo = "";

    /**
     * Empty input is ignored, so this setter cannot clear a pending order; clearOutTradeNo is the
     * only way to reset it.
     */
    public void setOutTradeNo(String outTradeNo) {
        LogUtil.d("PAY1", "outTradeNo：" + outTradeNo);
        if (!StringUtils.isEmpty((CharSequence) outTradeNo)) {
            this.outTradeNo = outTradeNo;
        }
    }

    public void clearOutTradeNo() {
        this.outTradeNo = "";
    }

    public String getOutTradeNo() {
        return outTradeNo;
    }

    public boolean hasOutTradeNo() {
        return !StringUtils.isEmpty((CharSequence) outTradeNo);
    }

    /**
     * Counts payment retries in memory; nothing in this class resets it.
     */
    private int payRetryCount = 0;

    public void incrementPayRetryCount() {
        payRetryCount++;
    }

    /**
     * True for counts 0 and 1, so two calls to incrementPayRetryCount stop further retries.
     */
    public boolean canRetryPay() {
        return payRetryCount < 2;
    }

    /**
     * Normally returns the instance stored by onCreate. A call before onCreate gets an object
     * built with new instead.
     */
    public static MyApplication getInstance() {
        if (sInstance == null) {
            sInstance = new MyApplication();
        }
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        MultiDex.install(this);
        com.zhy.autolayout.config.AutoLayoutConifg.getInstance().init(this);
        // Stored before any helper below runs, because later steps such as refreshLocalBooks and
        // the login callbacks reach the app through getInstance.
        sInstance = this;
        // xUtils must be initialised before getDb runs, and getDb is reached through
        // refreshLocalBooks a few steps below.
        x.Ext.init(this);
        x.Ext.setDebug(false);

        // A saved version code that differs from the running one, or is missing and so reads as
        // -1, clears these cached session keys. This way state cached by an older build is not
        // reused.
        if (AppUtils.getVersionCode(this) != PrefsUtil.getInt(MyApplication.this, "VERSION_CODE", -1)) {
            new cn.bmob.minisdk.util.SessionStore(this).remove("api",
                    "RDRC1", "iourl", "IS_DROP_BMOB1");
        }

        initUmeng();

        // Copies the bundled database from assets and, when the copy reports true, rebuilds the
        // local download flags. The last argument is true for every non-release build.
        if (FileUtil.copyDatabaseFromAssets(this, false, !AppConfig.isReleaseBuild())) {
            refreshLocalBooks();
        }

        com.a.a.a.a(this);

        CrashHandler.getInstance().init(getApplicationContext());

        Cmob.init(getApplicationContext(), "YOUR_CMOB_APP_KEY");

        // Failures in these two SDK setups are swallowed, so the book fetch and the downloader
        // setup below still run.
        try {
            HuanXinHelper.getInstance().init2(this);
            initShareInstall();
        } catch (Exception ignored) {
        }

        fetchBooks();

        FileDownloadLog.NEED_LOG = false;
        // Every download uses plain URL connections with 15-second connect and read timeouts and
        // no proxy. FileNameHasher creates the download task ids.
        FileDownloader.setupOnApplicationOnCreate(this).connectionCreator(
                new FileDownloadUrlConnection.Creator(
                        new FileDownloadUrlConnection.Configuration()
                                .connectTimeout(15_000)
                                .readTimeout(15_000)
                                .proxy(Proxy.NO_PROXY)

                )
        ).idGenerator(new FileNameHasher()).commit();

    }

    /** Whether the page reader's audio service is running. */
    public boolean isPlaying() {
        // Scans all running services for the audio service's class name and returns true on the
        // first match.
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (MUSIC_SERVICE.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public void stopPlaying() {
        stopService(new Intent().setClassName(this, MUSIC_SERVICE));
    }

    /**
     * Finds this process by pid and compares its name to the package name. Secondary processes,
     * whose names differ from the package name, give false, and so does a pid that is not found.
     */
    public boolean isMainProcess() {
        int pid = android.os.Process.myPid();
        ActivityManager mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager.getRunningAppProcesses()) {
            if (appProcess.pid == pid) {
                return getApplicationInfo().packageName.equals(appProcess.processName);
            }
        }
        return false;
    }

    private void initShareInstall() {
        //初始化 ShareInstall
        com.sh.sdk.shareinstall.ShareInstall.getInstance().init(getApplicationContext());
        // The callback receives the install parameters as a JSON string. Only "pname" is kept,
        // stored as an empty string when absent, and malformed JSON is only printed.
        com.sh.sdk.shareinstall.ShareInstall.getInstance().getInstallParams(new com.sh.sdk.shareinstall.listener.GetInstallParamsListener() {
            @Override
            public void onGetInstallFinish(String info) {
                LogUtil.d("ShareInstall", "info = " + info);

                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(info);
                    String username = jsonObject.optString("pname");
                    PrefsUtil.putString2(getApplicationContext(), "pname", username);
                    LogUtil.d("ShareInstall", "username = " + username);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Starts the analytics SDK with automatic page collection and encryption turned on, then
     * registers the WeChat credentials from AppConfig and the QQ keys for sharing.
     */
    private void initUmeng() {
        UMConfigure.init(this, "YOUR_UMENG_APPKEY", "Channel ID",
                UMConfigure.DEVICE_TYPE_PHONE, "");
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
        // 选用AUTO页面采集模式
        UMConfigure.setEncryptEnabled(true);
        PlatformConfig.setWeixin(AppConfig.getWxAppId(getApplicationContext()),//你的appid
                AppConfig.getWxAppSecret(getApplicationContext()));//你的AppSecret
        // QQ和Qzone appid appkey
        PlatformConfig.setQQZone("YOUR_QQ_APP_ID",
                "YOUR_QQ_APP_KEY");
    }

    //应用内退出登录
    public void logout() {
        // Drops the SDK's cached user and then blanks the six saved credential and flag fields, so
        // loginWithSavedAccount and reloginWithCredentials return early until the user logs in
        // again.
        CmobUser.logOut(getApplicationContext());   //清除缓存用户对象
        AppConfig.setUserName(getApplicationContext(), "");
        AppConfig.setPhoneNumber(getApplicationContext(), "");
        AppConfig.setPassword(getApplicationContext(), "");
        AppConfig.setCmobFlag(getApplicationContext(), "");
        AppConfig.setObjectId(getApplicationContext(), "");
        AppConfig.setTempFlag(getApplicationContext(), "");
    }

    //注销
    public void deleteAccount() {
        // Deletes the logged-in user's server record by objectId and only shows a toast with the
        // result. Local credentials are left as they are, and nothing happens when no user is
        // cached.
        UserC user = CmobUser.getCurrentUser(getApplicationContext(), UserC.class);
        if (user != null) {
            user.delete(getApplicationContext(), user.getObjectId(), new DeleteListener() {
                @Override
                public void onSuccess() {
                    ToastUtil.showShortToastText(getApplicationContext(), "注销成功");
                }

                @Override
                public void onFailure(int code, String msg) {
                    ToastUtil.showShortToastText(getApplicationContext(), "注销失败" + code + msg);
                }
            });
        }
    }

    //更新数据到服务器
    public void refreshUserData(UserC userC) {
        // Skips the update when there is no user, or when the server already records this device
        // as the current one.
        if (userC == null || StringUtils.isEqual(userC.getCurDeviceId(), DeviceInfo.getDeviceId())) {
            return;
        }
        // The fields are copied into a fresh UserC, and the update is sent to the record named by
        // the given objectId.
        UserC user = new UserC();
        user.updateData(getApplicationContext(), userC);
        user.update(getApplicationContext(), userC.getObjectId(), new UpdateListener() {
            @Override
            public void onSuccess() {
                LogUtil.d("bmob", "refreshServerUserData success!");
            }

            @Override
            public void onFailure(int code, String msg) {
                LogUtil.d("bmob", "refreshServerUserData fail!" + code + msg);
            }
        });
    }

    /**
     * Sends only the current device id to the user record, and does so only when an objectId
     * exists and the stored id differs from this device's.
     */
    public void refreshDeviceId(String objectId, String curDeviceId) {
        if (StringUtils.isEmpty(objectId)
                || StringUtils.isEqual(curDeviceId, DeviceInfo.getDeviceId())) {
            return;
        }

        UserC user = new UserC();
        user.setCurDeviceId(DeviceInfo.getDeviceId());
        user.update(getApplicationContext(), objectId, new UpdateListener() {
            @Override
            public void onSuccess() {
                LogUtil.d("bmob", "refreshServerUserDataOnlyCurDeviceId success!");
            }

            @Override
            public void onFailure(int code, String msg) {
                LogUtil.d("bmob", "refreshServerUserDataOnlyCurDeviceId fail!" + code + msg);
            }
        });
    }

    /**
     * Logs in silently with the saved name and password. If either one is empty, nothing happens.
     */
    public void loginWithSavedAccount() {
        if (StringUtils.isEmpty(AppConfig.getUserName(getApplicationContext()))
                || StringUtils.isEmpty(AppConfig.getPassword(getApplicationContext()))) {
            return;
        }
        CmobUser.loginByAccount(getApplicationContext(), AppConfig.getUserName(getApplicationContext()),
                AppConfig.getPassword(getApplicationContext()), new LoginListener() {

                    @Override
                    public void done(Object user, CmobException e) {
                        handleLogin((UserC) user, e);
                    }

                    private void handleLogin(UserC user, CmobException e) {
                        if (e == null) {
                            // Login is refused when the account is bound to more devices than the
                            // configured maximum, this device is not among them, and the NLDN flag
                            // is false. For example, with a maximum of 3, a device count of 4 and
                            // an unknown device, the user sees the limit toast and is logged out.
                            if (user.getDeviceNum() > ConfigC.getBindDeviceNumMax(getApplicationContext())
                                    && !StringUtils.contains(user.getDeviceIds(), DeviceInfo.getDeviceId())
                                    && ! user.getNLDN()) {//设备数限制
                                ToastUtil.showLongToastText(getApplicationContext(),
                                        getString(R.string.login_device_num_limit_tip));
                                CmobUser.logOut(getApplicationContext());   //清除缓存用户对象
                                return;
                            }
                            apply(user);
                        } else {
                            e.getErrorCode();
                        }
                    }
                    // After a successful login it records today's refresh date, saves the user's
                    // flag and objectId, and then updates the server's current device id.
                    private void apply(UserC user) {
                        ConfigC.setLastRefreshDateUser(getApplicationContext(), DateUtils.getCurrentDate());
                        AppConfig.setCmobFlag(getApplicationContext(), user.getNwoolfflagNew());
                        AppConfig.setObjectId(getApplicationContext(), user.getObjectId());
                        MyApplication.getInstance().refreshDeviceId(user.getObjectId(), user.getCurDeviceId());
                    }
                });
    }

    /**
     * In-memory refresh counter; it starts at zero in each process and is reset by
     * resetRefreshCount.
     */
    private int refreshCount = 0;

    public void incrementRefreshCount() {
        refreshCount++;
    }

    public void resetRefreshCount() {
        refreshCount = 0;
    }

    public boolean isRefreshLimitReached() {
        // Becomes true only after 21 increments without a reset.
        return refreshCount > 20;
    }

    private int manualRefreshCount = 0;

    /**
     * Each call increments the counter while it is 20 or less and stamps today's date. From the
     * seventh call, when the counter is 6 on entry, it sets the persistent OPEN_LOCAL_SHOW flag.
     * Once the counter passes 20, calls return true while the stamped date is today; on a later
     * day the counter goes back to 0 and the call returns false.
     */
    public boolean checkManualRefreshLimit() {
        if (manualRefreshCount > 5) {
            PrefsUtil.putInt2(getApplicationContext(), "OPEN_LOCAL_SHOW", 1);
        }
        if (manualRefreshCount > 20) {
            String lastDate = PrefsUtil.getString(getApplicationContext(), "REFRESH_MANUAL_DATE", "");
            if (StringUtils.isEqual(lastDate, DateUtils.getCurrentDate())) {
                return true;
            }
            manualRefreshCount = 0;
        } else {
            manualRefreshCount++;
            PrefsUtil.putString2(getApplicationContext(), "REFRESH_MANUAL_DATE", DateUtils.getCurrentDate());
        }
        return false;
    }

    /**
     * Reads the flag that checkManualRefreshLimit sets; saveBooks uses it to force the publish
     * value for every book.
     */
    public boolean isLocalShowOpen() {
        final int isLocalShowOpen = PrefsUtil.getInt(getApplicationContext(), "OPEN_LOCAL_SHOW", 0);
        return isLocalShowOpen == 1;
    }

    private int regUserCount = 0;

    /**
     * Returns true only when the counter exceeds max and the stored REG_USER_DATE equals today. If
     * the dates differ, the counter is reset to 0 and the call returns false.
     */
    public boolean checkRegUserLimit(int max) {
        LogUtil.d("REGUSER", "注册用户数：" + regUserCount);
        if (regUserCount > max) {
            String lastDate = PrefsUtil.getString(getApplicationContext(), "REG_USER_DATE", "");
            if (StringUtils.isEqual(lastDate, DateUtils.getCurrentDate())) {
                LogUtil.d("REGUSER", "注册用户equals");
                return true;
            }
            regUserCount = 0;
        }
        return false;
    }

    public void incrementRegUserCount() {
        regUserCount++;
    }

    /**
     * Fetches the remote config object by a fixed id once PackageUtils allows it. The config is
     * saved locally, and when relogin is true the saved account is logged in again afterwards.
     */
    public void fetchConfig(final boolean relogin) {
        if (!PackageUtils.shouldFetchConfig(getApplicationContext())) {
            return;
        }

        CmobQuery<ConfigC> query = new CmobQuery<>();
        query.getObject(getApplicationContext(), "123456789", new GetListener<ConfigC>() {
            @Override
            public void onSuccess(ConfigC object) {
                saveConfig(object);
            }

            @Override
            public void onFailure(int code, String msg) {
                // A 403 answer ends the whole process at once.
                if (code == 403) {
                    System.exit(0);
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
                LogUtil.d("cmob", code + msg);
            }

            private void saveConfig(ConfigC config) {
                if (config != null) {
                    config.save2Local(getApplicationContext());
                    AppConfig.setLastDrawCheckDate(getApplicationContext(), DateUtils.getCurrentDate());

                    if (relogin) {
                        reloginWithCredentials();
                    }
                    LogUtil.d("cmob", config.toString());
                }
            }
        });
    }

    /**
     * Re-login that runs after a config refresh. It needs a saved "NAME" preference and permission
     * from PackageUtils; if the saved name or password is missing, it logs out instead.
     */
    private void reloginWithCredentials() {
        String userName = PrefsUtil.getString(this, "NAME", "");
        if (StringUtils.isEmpty(userName)) {
            return;
        }

        if (!PackageUtils.isRefreshAllowed(getApplicationContext())) {
            LogUtil.w("cmob", "刷新限制:");
            return;
        }

        if (StringUtils.isEmpty(AppConfig.getUserName(getApplicationContext()))
                || StringUtils.isEmpty(AppConfig.getPassword(getApplicationContext()))) {
            getInstance().logout();
            return;
        }

        CmobUser.loginByAccount(getApplicationContext(), AppConfig.getUserName(getApplicationContext()),
                AppConfig.getPassword(getApplicationContext()), new LoginListener() {

                    @Override
                    public void done(Object user, CmobException e) {
                        handleLogin((UserC) user, e);
                    }

                    private void handleLogin(UserC user, CmobException e) {
                        if (e == null) {
                            if (user.getDeviceNum() > ConfigC.getBindDeviceNumMax(getApplicationContext())
                                    && !StringUtils.contains(user.getDeviceIds(), DeviceInfo.getDeviceId())
                                    && ! user.getNLDN()) {//设备数限制
                                ToastUtil.showLongToastText(getApplicationContext(),
                                        getString(R.string.login_device_num_limit_tip));
                                getInstance().logout();
                                return;
                            }
                            apply(user);
                        } else {
                            int errCode = e.getErrorCode();
                            // Error codes 101 and 205 are treated as a changed password: the user
                            // is logged out and sent to LoginActivity.
                            if (errCode == 101 || errCode == 205) {//密码错误
                                ToastUtil.showShortToastText(getApplicationContext(), "您的账户密码可能被更改，请重新登录");
                                getInstance().logout();
                                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                                // The new-task flag is needed because the activity is started from
                                // the application context, not from an activity.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                                return;
                            }
                        }
                    }

                    private void apply(UserC user) {
                        ConfigC.setLastRefreshDateUser(getApplicationContext(), DateUtils.getCurrentDate());
                        AppConfig.setCmobFlag(getApplicationContext(), user.getNwoolfflagNew());
                        AppConfig.setObjectId(getApplicationContext(), user.getObjectId());
                        MyApplication.getInstance().refreshDeviceId(user.getObjectId(), user.getCurDeviceId());
                    }
                });
    }

    /**
     * Returns the books with id below 900, ordered by id, or an empty list if the query throws.
     */
    public List<Book> loadShelfBooks() {
        List<Book> shelfBooks = new ArrayList<>();
        try {
            DbManager dbManager = getDb();
            // 999 / 100 is integer division giving 9, which selects the branch listing every book
            // with id below 900.
            int type = 999 / 100;
            switch (type) {
                case 1:
                    shelfBooks = dbManager.selector(Book.class).where("localPathFlag", "like", "p3%")
                            .and("id", "<", 900).orderBy("id").findAll();
                    break;
                case 2:
                    shelfBooks = dbManager.selector(Book.class).where("localPathFlag", "like", "p4%")
                            .and("id", "<", 900).orderBy("id").findAll();
                    break;
                case 3:
                    shelfBooks = dbManager.selector(Book.class).where("localPathFlag", "like", "p5%")
                            .and("id", "<", 900).orderBy("id").findAll();
                    break;
                case 4:
                    shelfBooks = dbManager.selector(Book.class).where("localPathFlag", "like", "x3%")
                            .and("id", "<", 900).orderBy("id").findAll();
                    break;
                case 5:
                    shelfBooks = dbManager.selector(Book.class).where("localPathFlag", "like", "s3%")
                            .and("id", "<", 900).orderBy("id").findAll();
                    break;
                case 6:
                    shelfBooks = dbManager.selector(Book.class).where("localPathFlag", "like", "w3%")
                            .and("id", "<", 900).orderBy("id").findAll();
                    break;
                case 7:
                    shelfBooks = dbManager.selector(Book.class).where("localPathFlag", "like", "b4%")
                            .and("id", "<", 900).orderBy("id").findAll();
                    break;
                case 8:
                    shelfBooks = dbManager.selector(Book.class).where("localPathFlag", "like", "b5%")
                            .and("id", "<", 900).orderBy("id").findAll();
                    break;
                case 9:
                    //显示全部本数
                    shelfBooks = dbManager.selector(Book.class).where("id", "<", 900).orderBy("id").findAll();
                    break;
            }

        } catch (Exception ignored) {
        }
        return shelfBooks;
    }

    /**
     * Downloads the list of downloadable books from the server and hands it to saveBooks. It does
     * nothing in trial mode, when offline, or when PackageUtils says no fetch is due.
     */
    public void fetchBooks() {
        if (AppConfig.isTrialMode(getApplicationContext())) {
            return;
        }

        if (!NetworkUtil.isConnected(this) || !PackageUtils.shouldFetchBooks(this)) {
            return;
        }

        String sql = "select * from BookC where isAllowDown=1";

        new CmobQuery<BookC>().doSQLQuery(getApplicationContext(), sql, new SQLQueryListener<BookC>() {

            @Override
            public void done(CmobQueryResult<BookC> result, CmobException e) {
                if (e == null) {
                    LogUtil.i("bmob", "BookC doSQLQuery" + result.getResults().size());
                    saveBooks(result.getResults());
                } else {
                    // As in fetchConfig, a 403 answer ends the process.
                    if (e.getErrorCode() == 403) {
                        System.exit(0);
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                }
            }
        });
    }

    /**
     * Turns the server book list into local Book rows and then replaces the whole Book table.
     * Books not in the list are dropped from the local table. An empty list returns first, so a
     * blank server answer leaves the table untouched.
     */
    public void saveBooks(List<BookC> books) {
        if (books.size() < 1) {
            return;
        }

        DbManager dbManager = getDb();
        List<Book> tables = new ArrayList<>();
        boolean hasLocalBook = false;
        boolean isLocalShowOpen = isLocalShowOpen();
        for (int i = 0; i < books.size(); i++) {
            BookC bookC = books.get(i);
            Book book = null;
            try {
                // Reusing the existing row keeps the locally stored fields that update does not
                // change; a lookup error is treated as a new book.
                book = dbManager.findById(Book.class, bookC.getId());
            } catch (DbException e) {
                e.printStackTrace();
            }

            if (book == null) {
                // The cover, zip URL and point URL are stored AES-ECB encrypted with a fixed key,
                // so readers of these fields must decrypt them.
                book = new Book(bookC.getId(), bookC.getName(),
                        AesUtil.encryptEcb("4BI4sKdQto+0=", bookC.getCover()),
                        bookC.getSource(), bookC.getSubject(), bookC.getGrade(), bookC.getPart(), bookC.getLocalPathFlag());
            } else {
                book.update(bookC.getId(), bookC.getName(),
                        AesUtil.encryptEcb("4BI4sKdQto+0=", bookC.getCover()),
                        bookC.getSource(), bookC.getSubject(), bookC.getGrade(), bookC.getPart(), bookC.getLocalPathFlag());
            }
            book.setZipDownURL(AesUtil.encryptEcb("4BI4sKdQto+0=", bookC.getZipDownURL()));
            book.setZipVerCode(bookC.getZipVerCode());
            book.setPointURL(AesUtil.encryptEcb("4BI4sKdQto+0=", bookC.getPointURL()));

            // Decides whether the book shows its publish value or its localShow value. Mode 0 and
            // unknown modes always use publish, mode 1 always uses localShow, and modes 2 to 4 use
            // publish only when a user name is saved, a Cmob flag is set, or the book id is
            // unlocked.
            final int localShowMode = AppConfig.getLocalShowMode(getApplicationContext());
            switch (localShowMode) {
                case 0:
                    book.setPublish(bookC.getPublish());
                    break;
                case 1:
                    book.setPublish(bookC.getLocalShow());
                    break;
                case 2:
                    if (!StringUtils.isEmpty((CharSequence) AppConfig.getUserName(getApplicationContext())))
                        book.setPublish(bookC.getPublish());
                    else
                        book.setPublish(bookC.getLocalShow());
                    break;
                case 3:
                    if (!StringUtils.isEmpty((CharSequence) AppConfig.getCmobFlag(getApplicationContext())))
                        book.setPublish(bookC.getPublish());
                    else
                        book.setPublish(bookC.getLocalShow());
                    break;
                case 4:
                    if (FileUtil.isUnlockedId(getApplicationContext(), book.getId()))
                        book.setPublish(bookC.getPublish());
                    else
                        book.setPublish(bookC.getLocalShow());
                    break;
                default:
                    book.setPublish(bookC.getPublish());
                    break;
            }

            // These two overrides run after the mode choice, so the local-show flag or an unlocked
            // id always gives the publish value.
            if (isLocalShowOpen)
                book.setPublish(bookC.getPublish());
            if (FileUtil.isUnlockedId(getApplicationContext(), book.getId())) {
                book.setPublish(bookC.getPublish());
            }

            // A book counts as downloaded only when its directory exists and contains the zu.l
            // file. Downloaded books get flag 2 and all others get 0.
            boolean isLocalExists = FileUtil.isDirectory(FileUtil.getFileDir(getApplicationContext())
                    + book.getLocalPathFlag()) && FileUtil.isFile(FileUtil.getFileDir(getApplicationContext())
                    + book.getLocalPathFlag() + "/zu.l");
            if (isLocalExists) {
                book.setDownFlag(2);
            } else {
                book.setDownFlag(0);
            }
            tables.add(book);

            if (book.getDownFlag() == 2) {
                hasLocalBook = true;
            }
        }

        // Stored before the table is rewritten, so it reflects the new list even if the save below
        // fails.
        PrefsUtil.putBoolean2(getApplicationContext(), "IS_HAVE_LOCAL_BOOK", hasLocalBook);

        try {
            // The table is dropped before saving, so the new rows fully replace the old ones. The
            // refresh date is stamped only when both steps succeed.
            dbManager.dropTable(Book.class);
            dbManager.save(tables);
            ConfigC.setLastRefreshDateBook(getApplicationContext(), DateUtils.getCurrentDate());
        } catch (DbException e) {
            LogUtil.i("DBSaveAll", e);
        }
    }

    /**
     * Recomputes the download flag of every stored book from the files on disk and rewrites the
     * table in id order. It runs after a fresh database copy, and any error is swallowed.
     */
    public void refreshLocalBooks() {
        DbManager dbManager = getDb();
        List<Book> tables = new ArrayList<>();

        try {
            tables = dbManager.selector(Book.class).orderBy("id").findAll();
            boolean hasLocalBook = false;
            for (int i = 0; i < tables.size(); i++) {
                Book book = tables.get(i);

                boolean isLocalExists = FileUtil.isDirectory(FileUtil.getFileDir(getApplicationContext()) + book.getLocalPathFlag())
                        && FileUtil.isFile(FileUtil.getFileDir(getApplicationContext()) + book.getLocalPathFlag() + "/zu.l");
                if (isLocalExists) {
                    book.setDownFlag(2);
                } else {
                    book.setDownFlag(0);
                }
                tables.set(i, book);

                if (book.getDownFlag() == 2) {
                    hasLocalBook = true;
                }
            }
            // Set to true when at least one stored book has its directory and zu.l file on disk.
            PrefsUtil.putBoolean2(getApplicationContext(), "IS_HAVE_LOCAL_BOOK", hasLocalBook);


            dbManager.dropTable(Book.class);
            dbManager.save(tables);
        } catch (Exception e) {
        }

        // Stamped even when the rewrite above failed.
        ConfigC.setLastRefreshDateBook(getApplicationContext(), DateUtils.getCurrentDate());
    }
}
