/*
 * Holds a package-visible volatile switch, on by default, that setRecordNative overwrites.
 */
package com.dravovik.crashsight.crashreport.common.utils;

public class LogUtil {

    /**
     * Whether the custom log is also recorded for the native crash handler.
     */
    static volatile boolean sRecordNative = true;

    public static void setRecordNative(boolean recordNative) {
        sRecordNative = recordNative;
    }
}
