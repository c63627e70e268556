/*
 * Replays a game start under Robolectric without asserting anything. The InitializationProvider
 * runs and the activity is launched. Then the bridge calls go through in turn: time zone, a web
 * page, a local push delayed an hour, the push list, initNMSSsa and a cert value request. It waits
 * for four Callback messages, then prints every Unity-tagged log line.
 */
package com.platform.epoch;

import androidx.startup.InitializationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The game start, run by the README: Android launches the activity and starts WorkManager, then
 * this plays Unity's part through the bridge and prints every line that reached Unity.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStartExample
{
    @Test
    public void gameStart() throws Exception
    {
        // Android's part: the manifest's InitializationProvider (WorkManager), then the launcher
        Robolectric.setupContentProvider(InitializationProvider.class);
        // setup takes the activity through create and resume before any bridge call is made.
        ActivityController<EpochCorePlayerActivity> game = Robolectric.buildActivity(EpochCorePlayerActivity.class).setup();

        // Unity's part
        EpochCorePlayer.SetCallBackObject(GameHost.CALLBACK_OBJECT);
        // The trailing integers 1 to 5 are callback numbers, which come back as CallbackNum in the
        // answers.
        EpochCorePlayer.GetLocalTimeZone(1);
        EpochWebView.ShowWebView("https://example.com/notice", "{\"SetShowTitleBar\":true,\"Title\":\"Notice\",\"SetClose\":true}", 2);
        // intervalSec 3600 schedules the push as delayed work rather than showing it now, so its
        // answer goes to OnRegisterLocalPush and not Callback.
        EpochCustomNotificationService.BuildNotiWithJSonData(
                "{\"id\":7,\"title\":\"Energy full\",\"message\":\"Come back and play\",\"mode\":\"normal\",\"intervalSec\":3600}", 3);
        EpochCustomNotificationService.GetScheduledPushInfoByWorkId(4);
        game.get().initNMSSsa();
        EpochNMSS.getInstance().getCertValue("session-token", 5);
        // Four answers come to "Callback": time zone, web view, push list and the cert value
        GameHost.idleUntil(() -> GameHost.sent("Callback").size() >= 4);
        // Prints all Unity-tagged lines, including messages sent to methods other than Callback.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
        {
            System.out.println(item.msg);
        }
    }
}
