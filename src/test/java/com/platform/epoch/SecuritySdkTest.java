/*
 * Drives the EpochNMSS singleton and EpochCorePlayerActivity under Robolectric, and treats log
 * lines tagged NmssSa as the record of what reached the security SDK. Before each test, setUp
 * clears the singleton's initialized flag so that every test starts on the uninitialized path. The
 * tests cover initializing only once and forwarding pause, resume and touch-down events. They also
 * check that calls before initialize only log, that certificate values return to the game as
 * callbacks, and that emulators are detected from Build fields.
 */
package com.platform.epoch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.os.Build;
import android.view.MotionEvent;

import androidx.test.platform.app.InstrumentationRegistry;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** The security SDK behind EpochNMSS, and the emulator check. */
@RunWith(RobolectricTestRunner.class)
public class SecuritySdkTest
{
    /**
     * One shared instance used by every test. Its initialized flag outlives a single call, which
     * is why setUp resets it.
     */
    private final EpochNMSS nmss = EpochNMSS.getInstance();

    @Before
    public void setUp()
    {
        nmss.setNmssInitialized(false);
    }

    private static List<String> sdkCalls()
    {
        // Keeps only the message text, in order. After an init, the init line is always the first
        // entry, so the tests slice it off with subList.
        return ShadowLog.getLogsForTag("NmssSa").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    @Test
    public void initNMSSsaInitializesOnceAndForwardsActivityEvents()
    {
        EpochCorePlayerActivity activity = GameHost.launch();
        // The second call must not reach the SDK again. It leaves one init line, plus an "already
        // initialized" line under EpochNMSS.
        activity.initNMSSsa();
        activity.initNMSSsa();
        assertEquals(List.of("init activity=" + EpochCorePlayerActivity.class.getName() + " listener=null appVersion=" + Utils.appVersion), sdkCalls());
        assertTrue(ShadowLog.getLogsForTag("EpochNMSS").stream().anyMatch(item -> item.msg.contains("already initialized")));

        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 20f, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 30f, 40f, 0));
        // Only ACTION_DOWN is forwarded, as GetPoint at (10, 20). The ACTION_MOVE at (30, 40) adds
        // no entry.
        assertEquals(List.of("onPause", "onResume", "GetPoint x=10.0 y=20.0"), sdkCalls().subList(1, sdkCalls().size()));
    }

    @Test
    public void configurationChangeKeepsTheActivityAndItsSdkListeners()
    {
        ActivityController<EpochCorePlayerActivity> controller = Robolectric.buildActivity(EpochCorePlayerActivity.class).setup();
        EpochCorePlayerActivity activity = controller.get();
        activity.initNMSSsa();
        Configuration rotated = new Configuration(activity.getResources().getConfiguration());
        rotated.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Swapping width and height dp makes this a real rotation rather than a change of
        // orientation alone.
        rotated.screenWidthDp = activity.getResources().getConfiguration().screenHeightDp;
        rotated.screenHeightDp = activity.getResources().getConfiguration().screenWidthDp;
        controller.configurationChange(rotated);
        // The same instance means the activity was not recreated, so the listeners that initNMSSsa
        // attached are still in place for the pause, resume and touch below.
        assertSame(activity, controller.get());

        controller.pause().resume();
        controller.get().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 20f, 0));
        assertEquals(List.of("onPause", "onResume", "GetPoint x=10.0 y=20.0"), sdkCalls().subList(1, sdkCalls().size()));
    }

    @Test
    public void beforeInitializeCallsOnlyLog() throws Exception
    {
        GameHost.launch();
        nmss.run("player-1");
        nmss.getCertValue("token", 5);
        nmss.detectApkIntgError(true, true);
        assertEquals("", nmss.getNativeVersion());
        // Gives asynchronous work time to run, so the empty lists below show that nothing was
        // sent, not merely that nothing was sent yet.
        Thread.sleep(200);
        assertEquals(List.of(), sdkCalls());
        assertEquals(List.of(), GameHost.callbacks(5));
        // Each of the four guarded calls logs one "not initialized" line. getNativeVersion also
        // returns an empty string.
        assertEquals(4, ShadowLog.getLogsForTag("EpochNMSS").stream().filter(item -> item.msg.contains("not initialized")).count());
    }

    @Test
    public void initializedCallsReachSdkAndCertValueAnswersTheGame() throws Exception
    {
        GameHost.launch();
        nmss.initialize();
        nmss.run("player-1");
        nmss.detectApkIntgError(true, false);
        String version = nmss.getNativeVersion();
        assertTrue(sdkCalls().containsAll(List.of("run personId=player-1", "detectApkIntgError failType=true notifyToServer=false", "getVersion " + version)));

        nmss.getCertValue("token-a", 5);
        nmss.getCertValue("token-b", 6);
        // getCertValue answers asynchronously. Waiting for two Callback messages makes sure
        // request IDs 5 and 6 both have answers before they are read.
        GameHost.idleUntil(() -> GameHost.sent("Callback").size() >= 2);
        String a = GameHost.callbacks(5).get(0).getString("certValue");
        String b = GameHost.callbacks(6).get(0).getString("certValue");
        assertTrue(sdkCalls().contains("getCertValue token=token-a value=" + a));
        // Different tokens give different values, and the SDK log for token-a carries the same
        // value the game received.
        assertNotEquals(a, b);
    }

    @Test
    public void emulatorIsDetectedFromBuildProperties()
    {
        assertEquals(EmulatorType.Genymotion, EmulatorType.Companion.valueOf(6));
        // An unknown numeric value such as 12345 maps to None instead of failing.
        assertEquals(EmulatorType.None, EmulatorType.Companion.valueOf(12345));

        // Robolectric's default Build values match no emulator, and None's numeric value is 0.
        assertFalse(nmss.isDetectedEmulator());
        assertEquals(EmulatorType.None, nmss.getDetectedEmulatorType());
        assertEquals(0, nmss.getDetectedEmulatorTypeValue());

        String model = Build.MODEL;
        // MODEL is static final, so it is set by reflection and restored in finally for later
        // tests. Detection returned false above and must return true here, so it cannot cache its
        // first answer.
        ReflectionHelpers.setStaticField(Build.class, "MODEL", "Nox A5");
        try
        {
            assertTrue(nmss.isDetectedEmulator());
            assertEquals(EmulatorType.Nox, nmss.getDetectedEmulatorType());
            assertEquals(2, nmss.getDetectedEmulatorTypeValue());
            // The result names the type, the field, its value and the substring matched. "Nox A5"
            // only contains "nox" if case is ignored, so matching is case-insensitive.
            assertEquals("Nox: Build.MODEL=\"Nox A5\" contains \"nox\"", nmss.getDetectedEmulatorResult());
        }
        finally
        {
            ReflectionHelpers.setStaticField(Build.class, "MODEL", model);
        }
    }
}
