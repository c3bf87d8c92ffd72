package com.miravik;

/**
 * Compile-time metadata for Miravik builds.
 */
public final class BuildConfig {

    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.tencent.miravik";
    public static final String BUILD_TYPE = "release";
    public static final String BUILD_TAG = "prod-20260701-4";
    public static final String MUSE_ENV = "release";
    public static final boolean MUSE_DEBUG_ENABLED = false;

    public static final int VERSION_CODE = 4;
    public static final String VERSION_NAME = "1.2.1";

    /** WeChat application id. */
    public static final String WX_APP_ID = "YOUR_WX_APP_ID";
    /** Tencent Bugly application id. */
    public static final String BUGLY_APP_ID = "YOUR_BUGLY_APP_ID";
    public static final String BUGLY_APP_KEY = "YOUR_BUGLY_APP_KEY";
    /** Shiply application id. */
    public static final String SHIPLY_APP_ID = "YOUR_SHIPLY_APP_ID";
    public static final String SHIPLY_APP_KEY = "YOUR_SHIPLY_APP_KEY";

    public static final boolean KUIKLY_DYNAMIC_ENABLED = true;
}
