/*
 * Pins down how CcStrategy.onHandleStrategyReceived applies a map. The map is stored as JSON in
 * strategyStr, and every StrategyItem either takes its value or reverts to its default. Some
 * values are pushed into AsyncTaskHandler, CrashManager, CrashSightLog and CrashReport, and the
 * TCP and UUID flags write preferences. setUp re-initialises and sends an empty map so each test
 * starts from defaults. It then resets the two sizes that an empty map leaves alone.
 */
package com.dravovik.crashsight.crashreport.crash.cc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.dravovik.crashsight.crashreport.CrashReport;
import com.dravovik.crashsight.crashreport.CrashSightLog;
import com.dravovik.crashsight.crashreport.common.db.DbManager;
import com.dravovik.crashsight.crashreport.common.info.ComInfoManager;
import com.dravovik.crashsight.crashreport.common.utils.AsyncTaskHandler;
import com.dravovik.crashsight.crashreport.crash.CrashManager;
import com.dravovik.crashsight.crashreport.crash.cc.CcStrategy.StrategyItem;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CcStrategyTest {

    /**
     * These are the preference keys the handler writes for app id "app1", the id setUp passes.
     */
    private static final String TCP = "NOT_USE_TCP_app1";
    private static final String UUID = "ERROR_STACK_ADD_UUID_app1";

    /**
     * CcStrategy is a singleton, so item values survive from test to test. Only the empty map in
     * setUp resets them.
     */
    private final CcStrategy strategy = CcStrategy.getInstance();

    @Before
    public void setUp() {
        CrashReport.setDebug(false);
        CrashReport.initCrashReport(RuntimeEnvironment.getApplication(), "app1");
        strategy.onHandleStrategyReceived(new HashMap<>());
        // Set directly because an empty map does not restore these two sizes, as the last
        // assertions of the defaults test show.
        CrashManager.MAX_CRASH_LOG_LENGTH = 30000;
        CrashSightLog.setCache(30720);
    }

    @Test
    public void appliesReceivedStrategy() throws Exception {
        // Example: wait num 50 lands on AsyncTaskHandler, and logcat size 64 becomes 64 << 10 =
        // 65536. Custom log 10 passes through unscaled, and TCP and UUID value 1 save "disable"
        // and "enable".
        Map<String, String> map = map("AOS_KEY_UPLOAD_ERROR_MAX_WAIT_NUM", "50", "AOS_KEY_LOGCAT_BUFFER_SIZE", "64",
                "AOS_KEY_CUSTOM_LOG_BUFFER_SIZE", "10", "AOS_KEY_USE_TCP", "1", "AOS_KEY_ENABLE_ERROR_UPLOAD_UUID", "1",
                "AOS_KEY_CRASH_FILTER", "Oom");
        strategy.onHandleStrategyReceived(map);

        JSONObject json = new JSONObject(ComInfoManager.getInstance().strategyStr);
        // The same size plus the same value for every key proves that strategyStr holds exactly
        // the received map, with every value as a string.
        assertEquals(map.size(), json.length());
        for (Map.Entry<String, String> e : map.entrySet()) {
            assertEquals(e.getValue(), json.getString(e.getKey()));
        }
        assertEquals("Oom", CcStrategy.CRASH_FILTER.getValue());
        assertEquals(50, AsyncTaskHandler.getInstance().getMaxNumInWaitList());
        assertEquals(65536, CrashManager.MAX_CRASH_LOG_LENGTH);
        assertEquals(10, CrashSightLog.getCache());
        assertEquals("disable", pref(TCP));
        assertEquals("enable", pref(UUID));
    }

    @Test
    public void onlyTheString1IsTrue() {
        // A boolean item is true only for the exact string "1". "0", "true" and "TRUE" all give
        // false.
        strategy.onHandleStrategyReceived(map("AOS_KEY_SIGKILL_ENABLE", "1", "AOS_KEY_ENABLE_ASYNC_REPORT_EXCEPTION", "0",
                "AOS_KEY_DISABLE_LOGCAT", "true", "AOS_KEY_MERGE_IMPROVE", "TRUE"));

        assertTrue(CcStrategy.IS_OPEN_SIGKILL_MONITORING.getValue());
        assertFalse(CcStrategy.IS_ENABLE_ASYNC_REPORT_EXCEPTION.getValue());
        assertFalse(CcStrategy.DISABLE_LOGCAT.getValue());
        assertFalse(CcStrategy.IS_MERGE_IMPROVE.getValue());
    }

    @Test
    public void missingKeysTakeDefaultsAndEmptyMapResetsAll() throws Exception {
        Map<String, String> changed = new HashMap<>();
        for (StrategyItem<?> item : items()) {
            Object d = item.getDefaultValue();
            // Builds a value unlike each default: the opposite flag for booleans, 7 for integers,
            // and "s;t" for strings and lists. The check that follows would fail for an integer
            // item whose default is 7.
            changed.put(item.getKey(), d instanceof Boolean ? ((Boolean) d ? "0" : "1") : d instanceof Integer ? "7" : "s;t");
        }
        strategy.onHandleStrategyReceived(changed);
        for (StrategyItem<?> item : items()) {
            // String.valueOf of an array prints its identity, so list items always differ here.
            // For the other items, this proves each one took the map's value.
            assertNotEquals(item.getKey(), String.valueOf(item.getDefaultValue()), String.valueOf(item.getValue()));
        }

        // A map holding only CALLBACK_TYPE sends every other item back to its default, so no
        // previous value survives for a missing key.
        strategy.onHandleStrategyReceived(map("AOS_KEY_CALLBACK_TYPE", "5"));
        for (StrategyItem<?> item : items()) {
            if (item != CcStrategy.CALLBACK_TYPE) {
                assertEquals(item.getKey(), item.getDefaultValue(), item.getValue());
            }
        }

        // An empty map resets every item and leaves strategyStr as "{}".
        strategy.onHandleStrategyReceived(new HashMap<>());
        for (StrategyItem<?> item : items()) {
            assertEquals(item.getKey(), item.getDefaultValue(), item.getValue());
        }
        assertEquals("{}", ComInfoManager.getInstance().strategyStr);
        // The wait-list limit is re-applied from its default of 1000. The two sizes checked next
        // keep 7168 (7 << 10) and 7 from the first map.
        assertEquals(1000, AsyncTaskHandler.getInstance().getMaxNumInWaitList());
        // LOGCAT_BUFFER_SIZE 0 and CUSTOM_LOG_BUFFER_SIZE -1 leave what was set before.
        assertEquals(7 << 10, CrashManager.MAX_CRASH_LOG_LENGTH);
        assertEquals(7, CrashSightLog.getCache());
    }

    @Test
    public void intsParseAndNonNumericThrowsBeforeSaving() {
        // Leading signs are accepted, so "-1" and "+5" give -1 and 5.
        strategy.onHandleStrategyReceived(map("AOS_KEY_ROUTINE_INTERVAL_IN_SEC", "-1", "AOS_KEY_CALLBACK_TYPE", "+5"));
        assertEquals(-1, (int) CcStrategy.ROUTINE_INTERVAL_IN_SEC.getValue());
        assertEquals(5, (int) CcStrategy.CALLBACK_TYPE.getValue());
        String saved = ComInfoManager.getInstance().strategyStr;

        // "5.0" is not an integer, so the call throws NumberFormatException partway through the
        // map.
        assertThrows(NumberFormatException.class, () -> strategy.onHandleStrategyReceived(
                map("AOS_KEY_ROUTINE_INTERVAL_IN_SEC", "3", "AOS_KEY_CALLBACK_TYPE", "5.0", "AOS_KEY_USE_TCP", "1")));

        // After the throw, ROUTINE_INTERVAL_IN_SEC already holds 3, but USE_TCP was never set.
        // strategyStr still holds the earlier map and no TCP preference exists, so saving happens
        // only after every item parses.
        assertEquals(3, (int) CcStrategy.ROUTINE_INTERVAL_IN_SEC.getValue());
        assertEquals(5, (int) CcStrategy.CALLBACK_TYPE.getValue());
        assertEquals(0, (int) CcStrategy.USE_TCP.getValue());
        assertEquals(saved, ComInfoManager.getInstance().strategyStr);
        assertNull(pref(TCP));
    }

    @Test
    public void listsSplitOnSemicolon() {
        // Splitting on ";" drops trailing empty pieces and keeps inner ones, as String.split does.
        // An empty string gives one empty element.
        strategy.onHandleStrategyReceived(map("AOS_KEY_UPLOAD_ERROR_DISABLE_TYPE", "a;b;",
                "AOS_KEY_BUFFER_MAPS_SO_NAMES", "x;;y", "AOS_KEY_SCREENSHOT_ERROR_NAMES", ""));

        assertArrayEquals(new String[]{"a", "b"}, CcStrategy.UPLOAD_ERROR_DISABLE_TYPE.getValue());
        assertArrayEquals(new String[]{"x", "", "y"}, CcStrategy.BUFFER_MAPS_SO_NAMES.getValue());
        assertArrayEquals(new String[]{""}, CcStrategy.SCREENSHOT_ERROR_NAMES.getValue());
    }

    @Test
    public void tcpAndUuidValue2SaveOppositePrefsAnd0SavesNone() {
        // Seeds an old TCP preference synchronously (now is true), so the next check can tell "no
        // write" apart from "write".
        DbManager.getInstance().savePref(1004, TCP, "old".getBytes(), null, true);

        // Value 0 writes neither preference: the seeded "old" survives and UUID stays absent.
        strategy.onHandleStrategyReceived(map("AOS_KEY_USE_TCP", "0", "AOS_KEY_ENABLE_ERROR_UPLOAD_UUID", "0"));
        assertEquals("old", pref(TCP));
        assertNull(pref(UUID));

        // Value 2 writes the opposite of value 1: TCP gets "enable" and UUID gets "disable".
        strategy.onHandleStrategyReceived(map("AOS_KEY_USE_TCP", "2", "AOS_KEY_ENABLE_ERROR_UPLOAD_UUID", "2"));
        assertEquals("enable", pref(TCP));
        assertEquals("disable", pref(UUID));
    }

    @Test
    public void forceDebugOnlyTurnsDebugOn() {
        strategy.onHandleStrategyReceived(map("AOS_KEY_FORCE_DEBUG", "1"));
        assertTrue(CrashReport.debug);
        // The log holds only the error line. Nothing was printed at debug level in this call or in
        // setUp's call, because both ran while debug was off.
        assertEquals(List.of("E:Cloud control opens debug mode!"), logs());

        // Value 0 does not switch debug back off. With debug now on, the received map is logged at
        // debug level as "strategyStr = " followed by its JSON.
        strategy.onHandleStrategyReceived(map("AOS_KEY_FORCE_DEBUG", "0"));
        assertTrue(CrashReport.debug);
        assertTrue(logs().contains("D:strategyStr = {\"AOS_KEY_FORCE_DEBUG\":\"0\"}"));
    }

    /**
     * Pairs consecutive arguments as key and value. An odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    private static Map<String, String> map(String... keysAndValues) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static List<StrategyItem<?>> items() throws IllegalAccessException {
        List<StrategyItem<?>> items = new ArrayList<>();
        // getFields returns public fields only, including inherited ones. Every public
        // StrategyItem constant is collected, read as a static through f.get(null).
        for (Field f : CcStrategy.class.getFields()) {
            if (f.getType() == StrategyItem.class) {
                items.add((StrategyItem<?>) f.get(null));
            }
        }
        return items;
    }

    private static String pref(String key) {
        // Reads the blob stored under type 1004 and decodes it with the platform charset; returns
        // null when absent.
        byte[] value = DbManager.getInstance().getPref(1004, key);
        return value == null ? null : new String(value);
    }

    private static List<String> logs() {
        List<String> logs = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CrashSight")) {
            // Prefixes each CrashSight line with E: for errors and D: for every other level, so it
            // can be compared with expected text.
            logs.add((item.type == Log.ERROR ? "E:" : "D:") + item.msg);
        }
        return logs;
    }
}
