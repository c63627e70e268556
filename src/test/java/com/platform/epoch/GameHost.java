/*
 * Shared Robolectric helpers for the epoch tests. launch builds the game activity and registers
 * the callback object name. sent and callbacks turn the "Unity" log lines into message bodies and
 * MessageData objects. idleUntil polls for work finishing on other threads. Both readers drain the
 * main looper first, so messages posted through a Handler are counted.
 */
package com.platform.epoch;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/**
 * Test helper: launches the game as Android does, sets Unity's callback object, and reads what
 * reached Unity (the stand-in logs each message as "object.method body" under the tag "Unity").
 */
final class GameHost
{
    static final String CALLBACK_OBJECT = "EpochCallbackObject";

    static EpochCorePlayerActivity launch()
    {
        // setup drives the activity through create, start and resume. The callback object is set
        // only after the activity exists.
        EpochCorePlayerActivity activity = Robolectric.buildActivity(EpochCorePlayerActivity.class).setup().get();
        EpochCorePlayer.SetCallBackObject(CALLBACK_OBJECT);
        return activity;
    }

    /** The bodies of the messages sent to the callback object's method, in order. */
    static List<String> sent(String method)
    {
        // Runs posted main-thread work first, so messages sent through a Handler reach the log
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> bodies = new ArrayList<>();
        String prefix = CALLBACK_OBJECT + "." + method + " ";
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
        {
            if (item.msg.startsWith(prefix))
            {
                bodies.add(item.msg.substring(prefix.length()));
            }
        }
        return bodies;
    }

    /** The MessageData of every "Callback" message under this callback number. */
    static List<JSONObject> callbacks(int callbackNum) throws JSONException
    {
        List<JSONObject> data = new ArrayList<>();
        for (String body : sent("Callback"))
        {
            JSONObject message = new JSONObject(body);
            // A body without CallbackNum reads as Integer.MIN_VALUE, which matches no ordinary
            // callback number.
            if (message.optInt("CallbackNum", Integer.MIN_VALUE) == callbackNum)
            {
                data.add(message.getJSONObject("MessageData"));
            }
        }
        return data;
    }

    /** Runs the main looper until the condition holds, for at most thirty seconds. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException
    {
        // 600 rounds with a 50 ms sleep bound the wait to about 30 s. On timeout it returns
        // silently, and the caller's next assertion fails instead.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private GameHost()
    {
    }
}
