/*
 * Holds a public, mutable static length limit, 30000 by default.
 */
package com.dravovik.crashsight.crashreport.crash;

public class CrashManager {

    /**
     * Longest logcat text, in bytes, attached to a crash report.
     */
    public static volatile int MAX_CRASH_LOG_LENGTH = 30000;
}
