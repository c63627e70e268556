/*
 * Runs under Robolectric and asserts nothing. It initialises the library, feeds CcStrategy one
 * strategy map, and prints the applied settings and two stored preferences. Going by
 * CcStrategyTest, 64 should print as a 65536-byte logcat limit. The wait list and log cache should
 * print 500 and 20480, debug should print true, and value 1 should store "disable" and "enable"
 * under the two preference keys.
 */
package com.dravovik.crashsight.crashreport;

import com.dravovik.crashsight.crashreport.common.db.DbManager;
import com.dravovik.crashsight.crashreport.common.info.ComInfoManager;
import com.dravovik.crashsight.crashreport.common.utils.AsyncTaskHandler;
import com.dravovik.crashsight.crashreport.crash.CrashManager;
import com.dravovik.crashsight.crashreport.crash.cc.CcStrategy;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the library, hands it a cloud-control strategy and prints what was applied.
 * Run with: mvn -q test -Dtest=CrashStrategyExample
 */
@RunWith(RobolectricTestRunner.class)
public class CrashStrategyExample {

    @Test
    public void applyStrategy() {
        String appId = "a1b2c3d4e5";
        // Must come first: ComInfoManager.getInstance and DbManager.getInstance, used below,
        // return null until this has run.
        CrashReport.initCrashReport(RuntimeEnvironment.getApplication(), appId);

        Map<String, String> strategy = new HashMap<>();
        strategy.put("AOS_KEY_USE_TCP", "1");
        strategy.put("AOS_KEY_ENABLE_ERROR_UPLOAD_UUID", "1");
        strategy.put("AOS_KEY_LOGCAT_BUFFER_SIZE", "64");
        strategy.put("AOS_KEY_UPLOAD_ERROR_MAX_WAIT_NUM", "500");
        strategy.put("AOS_KEY_CUSTOM_LOG_BUFFER_SIZE", "20480");
        strategy.put("AOS_KEY_FORCE_DEBUG", "1");
        CcStrategy.getInstance().onHandleStrategyReceived(strategy);

        System.out.println("strategyStr: " + ComInfoManager.getInstance().strategyStr);
        System.out.println("wait-list limit: " + AsyncTaskHandler.getInstance().getMaxNumInWaitList());
        System.out.println("MAX_CRASH_LOG_LENGTH: " + CrashManager.MAX_CRASH_LOG_LENGTH);
        System.out.println("log cache: " + CrashSightLog.getCache());
        System.out.println("debug: " + CrashReport.debug);
        for (String key : new String[]{"NOT_USE_TCP_", "ERROR_STACK_ADD_UUID_"}) {
            // Each key is the prefix plus the app id, read under type 1004, the same type
            // CcStrategyTest reads.
            byte[] value = DbManager.getInstance().getPref(1004, key + appId);
            System.out.println("pref " + key + appId + ": " + (value == null ? null : new String(value)));
        }
    }
}
