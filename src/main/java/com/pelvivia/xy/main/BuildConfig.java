package com.pelvivia.xy.main;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.pelvivia.xy.hbmdd";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "hbmdd";
  public static final int VERSION_CODE = 112;
  public static final String VERSION_NAME = "4.2.4";



  public static final boolean ENABLE_FLAG = false;
  public static final int LIMIT = 999;
  public static final String ANALYTICS_KEY="YOUR_UMENG_APP_KEY";//请在这里替换成您的友盟key
}
