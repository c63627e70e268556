/*
 * Logs under the tag CrashSight. error always writes with Log.e, while debug writes with Log.d
 * only while CrashReport.debug is true.
 */
package com.dravovik.crashsight.crashreport.common.utils;

import android.util.Log;

import com.dravovik.crashsight.crashreport.CrashReport;

public class ELog {

    public static final String TAG = "CrashSight";

    public static void error(String msg) {
        Log.e(TAG, msg);
    }

    /**
     * Printed only while CrashReport debug mode is on.
     */
    public static void debug(String msg) {
        if (CrashReport.debug) {
            Log.d(TAG, msg);
        }
    }
}
