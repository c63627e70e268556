/*
 * Covers EpochCustomNotificationService under Robolectric with the WorkManager test helper. Remote
 * pushes arrive through onMessageReceived and are posted only while the app is in the background.
 * A local push from BuildNotiWithJSonData is either shown at once or enqueued as one-time or
 * periodic work tagged TAG. The push list, cancel calls and token answer through Callback
 * messages. setUp clears static state and installs a fresh test WorkManager.
 */
package com.platform.epoch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Remote push, local push now / later / repeating, push list, cancel, push token. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest
{
    /**
     * Used as the work tag that works() queries and as the SharedPreferences file name the tests
     * check for entries.
     */
    private static final String TAG = "EpochPushNotification";
    private Application app;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        // Static state outlives each test's application: start every test from none.
        ReflectionHelpers.setStaticField(EpochCustomNotificationService.class, "sContext", null);
        // Clearing the cached token makes the token test start by fetching one.
        ReflectionHelpers.setStaticField(EpochCustomNotificationService.class, "FCMToken", null);
        // The current activity is static as well. Clearing it keeps an earlier test's activity
        // from being reused.
        UnityPlayer.currentActivity = null;
        // Installs a synchronous test WorkManager. Enqueued work is visible at once, and delayed
        // work runs only when the test driver marks its delay met.
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        // Tests start in the background, where remote pushes get posted.
        setForeground(false);
    }

    // --- tests ---

    @Test
    public void remotePushPostsInBackgroundOnly() throws Exception
    {
        EpochCustomNotificationService service = Robolectric.setupService(EpochCustomNotificationService.class);
        // In the foreground the remote push is dropped, and no notification is posted at all.
        setForeground(true);
        service.onMessageReceived(remote(push(70, "Raid", "Boss is up")));
        assertTrue(notifications().isEmpty());

        setForeground(false);
        // In the background the push is posted under its own id, with its title and text and the
        // app icon as small icon.
        service.onMessageReceived(remote(push(71, "Raid", "Boss is up")));
        Notification n = notification(71);
        assertEquals("Raid", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Boss is up", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(app.getApplicationInfo().icon, n.getSmallIcon().getResId());
        // A remote push sends nothing to OnRegisterLocalPush.
        assertTrue(GameHost.sent("OnRegisterLocalPush").isEmpty());
    }

    @Test
    public void bigImagePushDownloadsItsPicture() throws Exception
    {
        // A 40 x 30 red PNG is served from a local HTTP server bound to a free port (port 0).
        Bitmap png = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        png.eraseColor(Color.RED);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        png.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        AtomicInteger hits = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Counts requests so the test can assert that the image was fetched exactly once.
        server.createContext("/banner.png", exchange -> {
            hits.incrementAndGet();
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            // The declared length equals the byte count, so the whole body must be written.
            exchange.sendResponseHeaders(200, bytes.size());
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(bytes.toByteArray());
            }
        });
        server.start();
        try
        {
            // mode "bigimage" with an imageUrl makes the service download the picture before
            // posting.
            JSONObject push = push(72, "Event", "New skin").put("mode", "bigimage")
                    .put("imageUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/banner.png");
            Robolectric.setupService(EpochCustomNotificationService.class).onMessageReceived(remote(push));
            // The download happens off the main thread, so the test polls until a notification
            // appears.
            GameHost.idleUntil(() -> !notifications().isEmpty());
        }
        finally
        {
            // Stopping in finally releases the port even when the wait or the push fails.
            server.stop(0);
        }
        assertEquals(1, hits.get());
        Notification n = notification(72);
        // The posted notification uses the BigPictureStyle template with the picture set and the
        // message as summary text.
        assertEquals("android.app.Notification$BigPictureStyle", n.extras.getString(Notification.EXTRA_TEMPLATE));
        assertNotNull(n.extras.getParcelable(Notification.EXTRA_PICTURE));
        assertEquals("New skin", n.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
    }

    @Test
    public void localPushNowLaterAndRepeating() throws Exception
    {
        // Launches the game and sets the callback object that the OnRegisterLocalPush answers are
        // addressed to.
        GameHost.launch();
        // now
        EpochCustomNotificationService.BuildNotiWithJSonData(push(80, "Now", "at once").toString(), 1);
        // Without intervalSec or repeatType, the push is shown immediately and no work is
        // enqueued.
        assertEquals("Now", notification(80).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(0, works().size());

        // later: one one-time work that posts the push once its delay is met
        EpochCustomNotificationService.BuildNotiWithJSonData(push(81, "Later", "in a minute").put("intervalSec", 60).toString(), 2);
        List<WorkInfo> later = works();
        assertEquals(1, later.size());
        // Null periodicity marks one-time work, and the push stays unposted until the driver meets
        // its initial delay.
        assertNull(later.get(0).getPeriodicityInfo());
        assertEquals(WorkInfo.State.ENQUEUED, later.get(0).getState());
        assertNull(find(81));
        // Marking the delay met runs the worker at once under the synchronous test executor.
        WorkManagerTestInitHelper.getTestDriver(app).setInitialDelayMet(later.get(0).getId());
        assertEquals("Later", notification(81).extras.getString(Notification.EXTRA_TITLE));
        // One-time work ends in SUCCEEDED once it has posted.
        assertEquals(WorkInfo.State.SUCCEEDED, workInfo(later.get(0)).getState());

        // repeating: periodic work, every 2 hours
        EpochCustomNotificationService.BuildNotiWithJSonData(
                push(82, "Daily", "energy").put("repeatType", 2).put("repeatInterval", 2).toString(), 3);
        // Periodic work is unique-named by the push id as a string.
        WorkInfo periodic = works("82").get(0);
        // repeatType 2 with repeatInterval 2 gives a two-hour period: 2 * 3,600,000 = 7,200,000
        // ms.
        assertEquals(2 * 3600_000L, periodic.getPeriodicityInfo().getRepeatIntervalMillis());
        WorkManagerTestInitHelper.getTestDriver(app).setPeriodDelayMet(periodic.getId());
        assertEquals("Daily", notification(82).extras.getString(Notification.EXTRA_TITLE));
        // Periodic work returns to ENQUEUED after a run, ready for its next period.
        assertEquals(WorkInfo.State.ENQUEUED, workInfo(periodic).getState());

        // each registration answers OnRegisterLocalPush with the push id
        List<String> sent = GameHost.sent("OnRegisterLocalPush");
        // Three registrations give three messages in order, with CallbackNum 1 to 3 and the push
        // id in OptString.
        assertEquals(3, sent.size());
        for (int i = 0; i < 3; i++)
        {
            JSONObject message = new JSONObject(sent.get(i));
            assertEquals(i + 1, message.getInt("CallbackNum"));
            assertEquals(Integer.toString(80 + i), message.getJSONObject("MessageData").getString("OptString"));
        }
        // None of the registration answers reach Callback.
        assertTrue(GameHost.sent("Callback").isEmpty());
    }

    @Test
    public void scheduledPushListAnswersSnapshots() throws Exception
    {
        GameHost.launch();
        String later = push(90, "Later", "soon").put("intervalSec", 3600).toString();
        String daily = push(91, "Daily", "energy").put("repeatType", 3).put("repeatInterval", 1).toString();
        EpochCustomNotificationService.BuildNotiWithJSonData(later, 1);
        EpochCustomNotificationService.BuildNotiWithJSonData(daily, 2);

        // Answers the scheduled pushes as a JSON array string under localPushSettings.
        EpochCustomNotificationService.GetScheduledPushInfoByWorkId(5);
        JSONArray list = new JSONArray(GameHost.callbacks(5).get(0).getString("localPushSettings"));
        assertEquals(2, list.length());
        for (int i = 0; i < 2; i++)
        {
            JSONObject snapshot = list.getJSONObject(i);
            // Each snapshot's id names its unique work, whose UUID must equal the snapshot's
            // workId.
            WorkInfo work = works(Integer.toString(snapshot.getInt("id"))).get(0);
            assertEquals(work.getId().toString(), snapshot.getString("workId"));
            // regDate must be a positive number recorded at registration.
            assertTrue(snapshot.getLong("regDate") > 0);
            // The stored title must match the JSON registered under that id.
            JSONObject sentPush = new JSONObject(snapshot.getInt("id") == 90 ? later : daily);
            assertEquals(sentPush.getString("title"), snapshot.getString("title"));
        }
    }

    @Test
    public void cancelByNameAndCancelAll() throws Exception
    {
        GameHost.launch();
        EpochCustomNotificationService.BuildNotiWithJSonData(push(100, "A", "a").put("intervalSec", 600).toString(), 1);
        EpochCustomNotificationService.BuildNotiWithJSonData(push(101, "B", "b").put("repeatType", 2).put("repeatInterval", 1).toString(), 2);

        // Cancels by unique work name, which is the push id as a string; the other work stays
        // enqueued.
        EpochCustomNotificationService.CancelScheduledPushByWorkName("100");
        assertEquals(WorkInfo.State.CANCELLED, works("100").get(0).getState());
        assertEquals(WorkInfo.State.ENQUEUED, works("101").get(0).getState());

        // Cancels every tagged work and empties the SharedPreferences file, so the list then
        // answers "[]".
        EpochCustomNotificationService.CancelAllScheduledPush();
        for (WorkInfo work : works())
        {
            assertEquals(WorkInfo.State.CANCELLED, work.getState());
        }
        assertTrue(app.getSharedPreferences(TAG, Context.MODE_PRIVATE).getAll().isEmpty());
        EpochCustomNotificationService.GetScheduledPushInfoByWorkId(3);
        assertEquals("[]", GameHost.callbacks(3).get(0).getString("localPushSettings"));
    }

    @Test
    public void pushTokenFetchedThenGivenByService() throws Exception
    {
        GameHost.launch();
        // no token yet: the push service's token is fetched
        EpochCustomNotificationService.GetFCMToken(1);
        // With no cached token, the answer carries the messaging service's current token.
        String serviceToken = FirebaseMessaging.getInstance().getToken().getResult();
        assertEquals(serviceToken, GameHost.callbacks(1).get(0).getString("fcmToken"));

        // the service hands a new token: that one is answered from then on
        Robolectric.setupService(EpochCustomNotificationService.class).onNewToken("token-from-onNewToken");
        EpochCustomNotificationService.GetFCMToken(2);
        assertEquals("token-from-onNewToken", GameHost.callbacks(2).get(0).getString("fcmToken"));
    }

    // --- the rules they rest on ---

    @Test
    public void minuteRepeatUnder15SchedulesNothing() throws Exception
    {
        GameHost.launch();
        // repeatType 1 counts minutes. 14 is under WorkManager's 15-minute minimum period, so
        // nothing is scheduled and nothing is answered.
        EpochCustomNotificationService.BuildNotiWithJSonData(
                push(110, "Fast", "too often").put("repeatType", 1).put("repeatInterval", 14).toString(), 1);
        assertEquals(0, works().size());
        assertTrue(GameHost.sent("OnRegisterLocalPush").isEmpty());

        EpochCustomNotificationService.BuildNotiWithJSonData(
                push(111, "Ok", "quarter").put("repeatType", 1).put("repeatInterval", 15).toString(), 2);
        // 15 minutes is accepted: 15 * 60,000 = 900,000 ms.
        assertEquals(15 * 60_000L, works("111").get(0).getPeriodicityInfo().getRepeatIntervalMillis());
    }

    @Test
    public void badOrIncompletePushDoesNothing() throws Exception
    {
        GameHost.launch();
        JSONObject noTitleLater = push(120, "T", "m").put("intervalSec", 60);
        noTitleLater.remove("title");
        JSONObject noTitleNow = push(121, "T", "m");
        noTitleNow.remove("title");
        JSONObject noIdLater = push(122, "T", "m").put("intervalSec", 60);
        noIdLater.remove("id");
        // Each of these does nothing: malformed JSON, an empty string, a missing title on a
        // delayed or immediate push, and a missing id on a delayed push.
        for (String json : new String[] {"{not json", "", noTitleLater.toString(), noTitleNow.toString(), noIdLater.toString()})
        {
            EpochCustomNotificationService.BuildNotiWithJSonData(json, 1);
        }
        // A remote push whose data is not JSON is ignored too.
        Robolectric.setupService(EpochCustomNotificationService.class).onMessageReceived(
                new RemoteMessage(Collections.singletonMap("data", "{broken")));
        assertEquals(0, works().size());
        assertTrue(notifications().isEmpty());
        assertTrue(GameHost.sent("OnRegisterLocalPush").isEmpty());
        // No rejected push leaves a SharedPreferences entry behind.
        assertTrue(app.getSharedPreferences(TAG, Context.MODE_PRIVATE).getAll().isEmpty());
    }

    // --- helpers ---

    private static JSONObject push(int id, String title, String message) throws Exception
    {
        // A minimal push with id, title, message and mode normal. Tests add intervalSec,
        // repeatType or imageUrl to the returned object.
        return new JSONObject().put("id", id).put("title", title).put("message", message).put("mode", "normal");
    }

    private static RemoteMessage remote(JSONObject push)
    {
        // A remote push carries the whole push JSON as a string under the data key.
        return new RemoteMessage(Collections.singletonMap("data", push.toString()));
    }

    /**
     * Replaces the process list with one entry for this package at foreground or cached
     * importance, the state the foreground test toggles.
     */
    private void setForeground(boolean foreground)
    {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = app.getPackageName();
        process.pkgList = new String[] {app.getPackageName()};
        process.importance = foreground
                ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
    }

    private List<Notification> notifications()
    {
        // Every notification posted to the shadow NotificationManager.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private Notification find(int id)
    {
        // Returns null when no notification with that id was posted.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    private Notification notification(int id)
    {
        Notification n = find(id);
        assertNotNull("notification " + id, n);
        return n;
    }

    private List<WorkInfo> works() throws Exception
    {
        // Returns every work tagged TAG, in any state; get() blocks on the returned future.
        return WorkManager.getInstance(app).getWorkInfosByTag(TAG).get();
    }

    private List<WorkInfo> works(String uniqueName) throws Exception
    {
        // Returns the works enqueued under the given unique name, which the service sets to the
        // push id.
        return WorkManager.getInstance(app).getWorkInfosForUniqueWork(uniqueName).get();
    }

    private WorkInfo workInfo(WorkInfo work) throws Exception
    {
        // Re-reads the work by id, because a WorkInfo is a snapshot that does not update itself.
        return WorkManager.getInstance(app).getWorkInfoById(work.getId()).get();
    }
}
