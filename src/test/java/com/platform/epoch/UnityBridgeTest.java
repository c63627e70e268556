/*
 * Checks the Java side that Unity calls: the activity's listener lists for lifecycle and touch
 * events, and EpochCorePlayer's static calls. Those calls answer a numeric request ID with a
 * Callback message, which the tests read back through GameHost by that ID. The tests cover
 * registering and removing listeners, sending from a worker thread, the Android ID, the
 * advertising ID, and the local time zone serialized as JSON.
 */
package com.platform.epoch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.MotionEvent;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The game start and the bridge's answers to Unity.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityBridgeTest
{
    /**
     * Implements both listener interfaces and records each call as a short string, so one list
     * shows every forwarded event in order.
     */
    private static class Recorder implements EpochActivityEventListener, EpochTouchEventListener
    {
        final List<String> events = new ArrayList<>();

        public void onPause() { events.add("pause"); }

        public void onResume() { events.add("resume"); }

        public void onNewIntent(Intent intent) { events.add("intent " + intent.getAction()); }

        public void onActivityResult(int requestCode, int resultCode, Intent data) { events.add("result " + requestCode); }

        public void dispatchTouchEvent(MotionEvent ev) { events.add("touch " + ev.getAction()); }
    }

    @Test
    public void gameStartHandsActivityEventsToListenersOnceUntilRemoved()
    {
        ActivityController<EpochCorePlayerActivity> game = Robolectric.buildActivity(EpochCorePlayerActivity.class).setup();
        EpochCorePlayerActivity activity = game.get();
        // Setting up the activity is enough to publish it as UnityPlayer.currentActivity.
        assertSame(activity, UnityPlayer.currentActivity);

        Recorder recorder = new Recorder();
        activity.addActivityEventListener(recorder);
        // Added twice, yet the expected list has each event once, so a duplicate add must not
        // double the deliveries.
        activity.addActivityEventListener(recorder);
        activity.addTouchEventListener(recorder);
        game.pause().resume().newIntent(new Intent("game.open"));
        activity.startActivityForResult(new Intent("pick"), 3);
        // Request code 3 reaches onActivityResult unchanged. "touch 0" is the value of
        // ACTION_DOWN.
        shadowOf(activity).receiveResult(new Intent("pick"), Activity.RESULT_OK, null);
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(List.of("pause", "resume", "intent game.open", "result 3", "touch 0"), recorder.events);

        recorder.events.clear();
        activity.removeActivityEventListener(recorder);
        activity.removeTouchEventListener(recorder);
        // After removal, neither lifecycle events nor touches reach the recorder.
        game.pause().resume();
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(recorder.events.isEmpty());
    }

    @Test
    public void answersFromAWorkerThreadReachUnityOnTheUiThread() throws Exception
    {
        GameHost.launch();
        Thread worker = new Thread(() -> {
            EpochCallBackMessage message = new EpochCallBackMessage(7);
            message.AddMessageData("from", "worker");
            // Sent off the main thread. The answer under request 7 must be readable as soon as the
            // worker has joined.
            EpochCorePlayer.sendMessage(message);
        });
        worker.start();
        worker.join();
        assertEquals("worker", GameHost.callbacks(7).get(0).getString("from"));
        // A null callback object is refused with false.
        assertFalse(EpochCorePlayer.SetCallBackObject(null));
    }

    @Test
    public void androidIdIsTheDevicesId()
    {
        GameHost.launch();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        assertEquals("a1b2c3d4e5f60718", EpochCorePlayer.GetAndroidID());
    }

    @Test
    public void advertisingIdComesFromTheServiceOnce() throws Exception
    {
        GameHost.launch();
        // The answer arrives asynchronously. The extra sleep after the first Callback checks that
        // no second answer follows.
        EpochCorePlayer.GetAndroidADIDInternal(11);
        GameHost.idleUntil(() -> GameHost.sent("Callback").size() > 0);
        Thread.sleep(200);
        List<JSONObject> answers = GameHost.callbacks(11);
        assertEquals(1, answers.size());
        String adId = answers.get(0).getString("adId");
        // Expects a 36-character string of lowercase hex digits and dashes that does not begin
        // with eight zeros.
        assertTrue(adId.matches("[0-9a-f-]{36}") && !adId.startsWith("00000000"));
    }

    @Test
    public void localTimeZoneGivesIdOffsetInMinutesAndNames() throws Exception
    {
        TimeZone original = TimeZone.getDefault();
        // The default time zone is process-wide, so the finally block restores it for other tests.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Seoul"));
        try
        {
            GameHost.launch();
            EpochCorePlayer.GetLocalTimeZone(5);
            JSONObject zone = new JSONObject(GameHost.callbacks(5).get(0).getString("localTimeZoneJson"));
            assertEquals("Asia/Seoul", zone.getString("id"));
            // The offset is in minutes: a zone nine hours ahead of UTC gives 9 × 60 = 540.
            assertEquals(540, zone.getInt("baseUtcOffset"));
            // The offset may be written with or without a colon, as +09:00 or +0900.
            assertTrue(zone.getString("displayName").matches("\\+09:?00"));
            // Uses the long standard-time name, never the daylight one.
            assertEquals(TimeZone.getTimeZone("Asia/Seoul").getDisplayName(false, TimeZone.LONG), zone.getString("standardDisplayName"));
        }
        finally
        {
            TimeZone.setDefault(original);
        }
    }
}
