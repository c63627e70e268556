/*
 * Lazily created singleton holding the wait-list limit, 1000 by default, as a volatile int that
 * any thread may set or read.
 */
package com.dravovik.crashsight.crashreport.common.utils;

public class AsyncTaskHandler {

    /**
     * Not volatile; every access goes through the synchronized getInstance, which provides
     * visibility.
     */
    private static AsyncTaskHandler sInstance;

    private volatile int maxNumInWaitList = 1000;

    /**
     * Never null; the instance is created on first call.
     */
    public static synchronized AsyncTaskHandler getInstance() {
        if (sInstance == null) {
            sInstance = new AsyncTaskHandler();
        }
        return sInstance;
    }

    /**
     * Sets how many tasks may wait in the queue.
     */
    public void setMaxNumInWaitList(int max) {
        maxNumInWaitList = max;
    }

    public int getMaxNumInWaitList() {
        return maxNumInWaitList;
    }
}
