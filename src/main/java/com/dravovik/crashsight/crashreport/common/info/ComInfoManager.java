/*
 * Holds the app id given to init in a final field, plus a volatile strategyStr that strategy
 * handling overwrites. It lives in one instance that init replaces wholesale.
 */
package com.dravovik.crashsight.crashreport.common.info;

/**
 * Common information about the app being reported on.
 */
public class ComInfoManager {

    private static volatile ComInfoManager sInstance;

    private final String appId;

    /**
     * The last cloud-control strategy, as a JSON string.
     */
    public volatile String strategyStr;

    private ComInfoManager(String appId) {
        this.appId = appId;
    }

    /**
     * Creates the instance, replacing any earlier one.
     */
    public static synchronized ComInfoManager init(String appId) {
        // A fresh instance starts with strategyStr null, so re-initialising drops the stored
        // strategy.
        sInstance = new ComInfoManager(appId);
        return sInstance;
    }

    /**
     * Null until init is called.
     */
    public static ComInfoManager getInstance() {
        return sInstance;
    }

    public String getAppId() {
        return appId;
    }
}
