package com.dravovik.crashsight.crashreport.common.utils;

public class LogUtil {

    /**
     * Whether the custom log is also recorded in the native crash handler; read in this package.
     */
    static volatile boolean sRecordNative = true;

    public static void setRecordNative(boolean recordNative) {
        sRecordNative = recordNative;
    }
}
