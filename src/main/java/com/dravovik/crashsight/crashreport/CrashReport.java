/*
 * Library entry point. initCrashReport builds the ComInfoManager and DbManager singletons, and the
 * volatile debug flag gates ELog's debug lines for every thread.
 */
package com.dravovik.crashsight.crashreport;

import android.content.Context;

import com.dravovik.crashsight.crashreport.common.db.DbManager;
import com.dravovik.crashsight.crashreport.common.info.ComInfoManager;

/**
 * Entry point of the library.
 */
public class CrashReport {

    /**
     * Debug mode; ELog prints debug lines only while it is true.
     */
    public static volatile boolean debug;

    public static void setDebug(boolean isDebug) {
        debug = isDebug;
    }

    /**
     * Starts the library: creates the ComInfoManager and DbManager instances, replacing any earlier
     * ones.
     */
    public static void initCrashReport(Context context, String appId) {
        // ComInfoManager comes first, then DbManager. Each init replaces the previous instance, so
        // calling this again drops the earlier strategyStr and database helper.
        ComInfoManager.init(appId);
        DbManager.init(context);
    }
}
