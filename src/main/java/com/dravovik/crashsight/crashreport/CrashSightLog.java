/*
 * Holds the custom-log buffer size, 30720 bytes by default, in a volatile static that setCache
 * overwrites without any check and getCache reads back.
 */
package com.dravovik.crashsight.crashreport;

/**
 * Custom log kept by the app and attached to crash reports.
 */
public class CrashSightLog {

    private static volatile int sCacheSize = 30 * 1024;

    /**
     * Sets the size of the custom log buffer in bytes.
     */
    public static void setCache(int size) {
        sCacheSize = size;
    }

    public static int getCache() {
        return sCacheSize;
    }
}
