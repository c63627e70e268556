/*
 * Turns JSON push payloads, from Firebase Cloud Messaging or from the host's local-push calls,
 * into notifications that are either posted at once or scheduled through WorkManager as one-time
 * or periodic ScheduleNotiWorker jobs. Every scheduled job carries the tag "EpochPushNotification"
 * and gets a copy of its raw JSON saved in a SharedPreferences file keyed by work id, which
 * GetScheduledPushInfoByWorkId reads back. Notifications are posted only while the app is not in
 * the foreground. An image URL moves the download to a worker thread, and LoadImageHandler
 * finishes the post on the main looper. The static sContext is shared by all static entry points,
 * and results go back to the host through EpochCorePlayer.sendMessage.
 */
package com.platform.epoch;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EpochCustomNotificationService extends FirebaseMessagingService
{
    private static final String TAG = "MyFirebaseMsgService";
    /**
     * The channel created in BuildNoti and every notification built there use this id; onCreate
     * deletes two earlier ids, and this one stays unless it is added to that list.
     */
    private final static String ADMIN_CHANNEL_ID = "admin_channel_1.1.1";
    /**
     * Instance copy filled in onCreate; the static notification path fetches its own manager from
     * the context it is given instead.
     */
    private NotificationManager notificationManager;
    /**
     * Cached registration token, set by onNewToken or by a successful fetch in GetFCMToken; while
     * it is null, GetFCMToken asks Firebase.
     */
    private static String FCMToken = null;
    /**
     * Shared by every static method; onCreate, onMessageReceived, onNewToken and BuildNoti
     * overwrite it, and BuildNotiWithJSonData falls back to the current activity when it is still
     * null.
     */
    private static Context sContext;

    /**
     * Serves both as the WorkManager tag and as the SharedPreferences file name, so one name
     * reaches both the jobs and their saved records.
     */
    private static final String SCHEDULE_TAG_NAME = "EpochPushNotification";

    public static final String ID = "id";
    public static final String PUSH_MODE = "mode";
    public static final String PUSH_MODE_BIG_IMAGE = "bigimage";

    public static final String PUSH_TITLE = "title";
    public static final String PUSH_MESSAGE = "message";
    public static final String PUSH_DEEP_LINK = "deepLink";
    public static final String PUSH_IMAGE_URL = "imageUrl";
    /**
     * Read as a double and truncated to whole seconds before it becomes the initial delay.
     */
    public static final String PUSH_SCHEDULE_DELAY = "intervalSec";
    /**
     * Parsed as an integer and mapped through RepeatType.fromInt.
     */
    public static final String PUSH_REPEAT_TIME = "repeatType";
    public static final String PUSH_REPEAT_INTERVAL = "repeatInterval";

    /**
     * Maps the integer repeatType from the payload to a repeat unit; Day is also the TimeUnit used
     * when the switch in BuildNotiWithJSonData does not match.
     */
    public enum RepeatType
    {
        // @formatter:off
        None(0), Minute(1), Hour(2), Day(3);

        /**
         * Linear search over the constants; an unknown value such as 7 yields None, so the payload
         * is treated as non-repeating.
         */
        public static RepeatType fromInt(int value)
        {
            for (RepeatType val : RepeatType.values())
            {
                if(val.value == value) return val;
            }
            return RepeatType.None;
        }

        private final int value;

        RepeatType(int value) { this.value = value; }

        // @formatter:on
    }

    public EpochCustomNotificationService()
    {
    }

    /**
     * Initializes Firebase with the application context and stores that context in sContext before
     * any message or token callback can use it.
     */
    @Override
    public void onCreate()
    {
        FirebaseApp.initializeApp(sContext = getApplicationContext());

        if (notificationManager == null)
        {
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        }

        // notificationChannel 중에 삭제 필요한게 있으면 여기에서 삭제
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // On Android 8.0 and later, removes channels left by earlier channel ids so that only
            // ADMIN_CHANNEL_ID stays visible in the system settings.
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.deleteNotificationChannel("admin_channel");
            manager.deleteNotificationChannel("admin_channel_1.1.0");
        }
    }

    @SuppressLint("WrongConstant")
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        // Only the "data" entry of the data map is used; a message with an empty data map is
        // logged and dropped.
        super.onMessageReceived(remoteMessage);

        sContext = getApplicationContext();

        if (remoteMessage.getData().size() <= 0)
        {
            Log.d(TAG, "Log Received.. no data");
            return;
        }
        String pushData = remoteMessage.getData().get("data");

        Log.d(TAG, "push Data :: " + pushData);

        // A negative callback id makes BuildNotiWithJSonData skip the OnRegisterLocalPush reply,
        // since server pushes have no host caller waiting.
        BuildNotiWithJSonData(pushData, -100);
    }

    /**
     * Requires the keys id (or pushId), title, message and mode. A missing one throws
     * JSONException, which is caught and logged, so nothing is shown or scheduled and no callback
     * is sent. Repeat settings take priority over a plain delay, and a delay takes priority over
     * showing the notification now.
     */
    public static void BuildNotiWithJSonData(String jsonData, int callBackID)
    {
        // Data null check
        if (TextUtils.isEmpty(jsonData))
        {
            Log.d(TAG, "Log Received Done :: Data is null");
            return;
        }

        // Covers calls from the host before the service has been created.
        if (sContext == null) sContext = EpochCorePlayer.GetCurrentActivity();

        Map<String, Object> notiParam = new HashMap<>();

        try
        {

            JSONObject data = new JSONObject(jsonData);

            // id wins over pushId. The value becomes the unique work name, the notification id and
            // the PendingIntent request code.
            int keyID;
            if (data.has(ID))
                keyID = data.getInt(ID);
            else
                keyID = data.getInt("pushId");

            String title = data.getString(PUSH_TITLE);
            String msg = data.getString(PUSH_MESSAGE);
            String mode = data.getString(PUSH_MODE);

            notiParam.put(ID, keyID);
            notiParam.put(PUSH_MODE, mode);
            notiParam.put(PUSH_TITLE, title);
            notiParam.put(PUSH_MESSAGE, msg);
            
            //데이터가 있는 경우만 추가
            if (data.has(PUSH_DEEP_LINK) && !data.isNull(PUSH_DEEP_LINK) && !TextUtils.isEmpty(data.getString(PUSH_DEEP_LINK)))
            {
                notiParam.put(PUSH_DEEP_LINK, data.getString(PUSH_DEEP_LINK));
            }

            RepeatType repeatType = RepeatType.None;
            long reserveSec = 0L;
            if(data.has(PUSH_SCHEDULE_DELAY) && !data.isNull(PUSH_SCHEDULE_DELAY) && !TextUtils.isEmpty(data.getString(PUSH_SCHEDULE_DELAY)))
            {
                // For example, 90.7 becomes 90 seconds; 0 or a negative value leaves the
                // notification to be shown at once unless a repeat is set.
                reserveSec = (long)data.getDouble(PUSH_SCHEDULE_DELAY);
            }

            // 반복 설정 값 읽기
            if(data.has(PUSH_REPEAT_TIME) && !data.isNull(PUSH_REPEAT_TIME) && !TextUtils.isEmpty(data.getString(PUSH_REPEAT_TIME)))
            {
                int repeatIntVal = data.getInt(PUSH_REPEAT_TIME);
                repeatType = RepeatType.fromInt(repeatIntVal);
            }
            int repeatInterval = 0;
            if(data.has(PUSH_REPEAT_INTERVAL) && !data.isNull(PUSH_REPEAT_INTERVAL) && !TextUtils.isEmpty(data.getString(PUSH_REPEAT_INTERVAL)))
            {
                repeatInterval = data.getInt(PUSH_REPEAT_INTERVAL);
            }

            if(data.has(PUSH_IMAGE_URL) && !data.isNull(PUSH_IMAGE_URL) && !TextUtils.isEmpty(data.getString(PUSH_IMAGE_URL)))
            {
                notiParam.put(PUSH_IMAGE_URL, data.getString(PUSH_IMAGE_URL));
            }

            // 반복 설정 우선 처리
            if(repeatType != RepeatType.None && repeatInterval > 0)
            {
                // 분단위 작업은 15분 이상으로 제한
                if(repeatType == RepeatType.Minute && repeatInterval < 15)
                {
                    Log.w(TAG, "repeatInterval for minute must be over 15 minutes.");
                    return;
                }

                // Stays DAYS for RepeatType.Day because the switch changes it only for Minute and
                // Hour.
                TimeUnit timeUnit = TimeUnit.DAYS;

                switch (repeatType)
                {
                    case Minute:
                        timeUnit = TimeUnit.MINUTES;
                        break;
                    case Hour:
                        timeUnit = TimeUnit.HOURS;
                        break;
                }

                // notiParam holds only an Integer and Strings, types that Data accepts.
                Data workData = new Data.Builder()
                        .putAll(notiParam)
                        .build();

                // For example, repeatType 2 with repeatInterval 3 produces a job that runs every 3
                // hours.
                PeriodicWorkRequest.Builder periodicWorkBuilder = new PeriodicWorkRequest.Builder(ScheduleNotiWorker.class, repeatInterval, timeUnit);
                periodicWorkBuilder.setInputData(workData).addTag(SCHEDULE_TAG_NAME);

                if (reserveSec > 0)
                {
                    // Delays only the first run; later runs follow the period.
                    periodicWorkBuilder.setInitialDelay(reserveSec, TimeUnit.SECONDS);
                }

                PeriodicWorkRequest periodicWork = periodicWorkBuilder.build();
                // The id exists once build() returns, so the saved record and the enqueued job
                // share the same key before enqueueing.
                String workId = periodicWork.getId().toString();

                saveSchedule(sContext, workId, jsonData);

                Log.i(TAG, "schedule periodic work, id=" + workId + ", repeatInterval=" + repeatInterval + ", timeUnit=" + timeUnit.name());

                WorkManager workManager = WorkManager.getInstance(sContext);
                // REPLACE with the keyID as unique name cancels any earlier job registered under
                // the same id; its stored record then drops out of GetScheduledPushInfoByWorkId,
                // which lists only ENQUEUED work.
                workManager.enqueueUniquePeriodicWork(Integer.toString(keyID), ExistingPeriodicWorkPolicy.REPLACE, periodicWork);

            }
            else if (reserveSec > 0)
            {
                Data workData = new Data.Builder()
                        .putAll(notiParam)
                        .build();

                // Runs once after the delay, under the same unique name and tag as the periodic
                // case.
                OneTimeWorkRequest scheduleWork = new OneTimeWorkRequest.Builder(ScheduleNotiWorker.class)
                        .setInitialDelay(reserveSec, TimeUnit.SECONDS)
                        .setInputData(workData)
                        .addTag(SCHEDULE_TAG_NAME)
                        .build();
                String workId = scheduleWork.getId().toString();

                saveSchedule(sContext, workId, jsonData);

                Log.i(TAG, "schedule one time work, id=" + workId + ", delay=" + reserveSec + " seconds");

                WorkManager workManager = WorkManager.getInstance(sContext);
                workManager.enqueueUniqueWork(Integer.toString(keyID), ExistingWorkPolicy.REPLACE, scheduleWork);
            }
            else
            {
                // No delay and no valid repeat, so BuildNoti is called now and still returns early
                // if the app is in the foreground.
                BuildNoti(sContext, notiParam);
            }

            // Also runs for an immediate notification; the keyID string it sends is the unique
            // work name that CancelScheduledPushByWorkName accepts.
            if (callBackID >= 0)
            {
                EpochCallBackMessage backmsg = new EpochCallBackMessage(callBackID);
                backmsg.AddMessageData("OptString", Integer.toString(keyID));
                EpochCorePlayer.sendMessage("OnRegisterLocalPush", backmsg.toString());
            }

        }
        catch (JSONException e)
        {
            // Parse errors end the call silently apart from this log line, and the host callback
            // is not sent.
            Log.d(TAG, "parsing Error  : " + e.getMessage());
        }
    }

    // notification builder.
    // input data 는 Map 으로 전달
    public static void BuildNoti(Context context, Map<String, Object> data)
    {

        if(context == null) return;
        sContext = context;

        // Notification은 앱이 백그라운드에 있을때만 띄운다
        if (!isBackgroundRunning(sContext))
        {
            return;
        }

        String package_name = context.getPackageName();
        // A missing id falls back to 0, which then serves as both the notification id and the
        // request code.
        int id = data.containsKey(ID) ? (int) data.get(ID) : 0;
        String title = data.containsKey(PUSH_TITLE) ? (String) data.get(PUSH_TITLE) : null;
        String msg = data.containsKey(PUSH_MESSAGE) ? (String) data.get(PUSH_MESSAGE) : null;
        String imageUrl = data.containsKey(PUSH_IMAGE_URL) ? (String) data.get(PUSH_IMAGE_URL) : null;
        String mode = data.containsKey(PUSH_MODE) ? (String) data.get(PUSH_MODE) : null;
        String deeplink = data.containsKey(PUSH_DEEP_LINK) ? (String) data.get(PUSH_DEEP_LINK) : null;
        // Looks up a drawable named push_icon by name; 0 means it does not exist, and the app's
        // launcher icon is used instead.
        int iconResId = context.getResources().getIdentifier(package_name + ":drawable/push_icon", null, null);

        if (iconResId == 0)
        {
            iconResId = context.getApplicationContext().getApplicationInfo().icon;
        }

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Intent intent;
        // A deep link opens through ACTION_VIEW; without one, tapping relaunches the app through
        // its launch intent.
        if(!TextUtils.isEmpty(deeplink))
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(deeplink));
        else
            intent = context.getPackageManager().getLaunchIntentForPackage(package_name);
        
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent pendingIntent;

        // Android 12 and later require an explicit mutability flag. With FLAG_UPDATE_CURRENT, a
        // later notification with the same id reuses and updates the same PendingIntent.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        else
            pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), id, intent, PendingIntent.FLAG_UPDATE_CURRENT);


        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, ADMIN_CHANNEL_ID)
                .setSmallIcon(iconResId)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                .setContentIntent(pendingIntent);

        // With a title, the message is the collapsed content text; without one, the message
        // appears only as expanded big text.
        if (!TextUtils.isEmpty(title))
        {
            notificationBuilder.setContentTitle(title)
            .setContentText(msg);
        }
        else
        {
            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(msg));
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        // Creating a channel that already exists does not reset its user-changed settings, so
        // running this on every notification only ensures that the channel exists.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(ADMIN_CHANNEL_ID, "Game Push Notification", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("Game Push Notification");
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.enableVibration(true);
            channel.setVibrationPattern(new long[]{0, 250, 250, 250});

            notificationManager.createNotificationChannel(channel);
        }

        NotifyPush(context, id, mode, msg, imageUrl, notificationManager, notificationBuilder);
    }

    /**
     * Without an image URL the notification is posted at once on the calling thread. Otherwise
     * each call starts its own single-thread executor to download the bitmap, and LoadImageHandler
     * posts the notification on the main looper. Posting with an id already in use replaces the
     * earlier notification.
     */
    public static void NotifyPush(Context context, int id, String mode, String msg, String imageUrl, NotificationManager notificationManager, NotificationCompat.Builder notificationBuilder)
    {
        // Run thread for image loading.
        if (TextUtils.isEmpty(imageUrl))
        {
            notificationManager.notify(id, notificationBuilder.build());
        }
        else
        {
            final ExecutorService executorService = Executors.newSingleThreadExecutor();
            LoadImageHandler loadImageHandler = new LoadImageHandler(context, id, mode, msg, notificationManager, notificationBuilder);
            // The message is obtained up front, so the worker only fills obj; on a caught failure
            // obj stays null and the notification is still posted, without a picture.
            Message handlerMsg = loadImageHandler.obtainMessage();
            executorService.execute(() -> {
                try
                {
                    HttpURLConnection connection = (HttpURLConnection) new URL(imageUrl).openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    InputStream input = connection.getInputStream();
                    Bitmap myBitmap = BitmapFactory.decodeStream(input);
                    input.close();
                    connection.disconnect();

                    handlerMsg.obj = myBitmap;
                }
                catch (MalformedURLException e)
                {
                    e.printStackTrace();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                // Sent after both the success path and the caught exceptions, so the handler
                // always gets a chance to post.
                loadImageHandler.sendMessage(handlerMsg);
            });
            // The thread ends once the download has run.
            executorService.shutdown();
        }
    }

    /**
     * Returns false as soon as a process with foreground importance lists this package, and true
     * in every other case, including when no process matches.
     */
    public static boolean isBackgroundRunning(Context context)
    {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo appProcess : activityManager.getRunningAppProcesses())
        {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
            {
                for (String activeProcess : appProcess.pkgList)
                {
                    if (activeProcess.equals(context.getPackageName()))
                    {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private void setupChannels()
    {
    }

    /**
     * The refreshed token is only cached here; the host receives it the next time it calls
     * GetFCMToken.
     */
    @Override
    public void onNewToken(String s)
    {
        super.onNewToken(s);
        sContext = getApplicationContext();

        Log.d(TAG, "Refreshed token");

        FCMToken = s;
    }

    /**
     * Sends exactly one message per call with either fcmToken or errorMessage. A cached token is
     * sent at once; otherwise the Firebase task's completion listener sends the reply and caches
     * the token on success.
     */
    public static void GetFCMToken(int callbackID)
    {
        if(FCMToken == null)
        {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                EpochCallBackMessage msg = new EpochCallBackMessage(callbackID);

                if (!task.isSuccessful())
                {
                    String err = "unknown error";
                    if(task.getException() != null)
                    {
                        err = task.getException().getMessage();

                        Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                    }
                    else
                    {
                        Log.w(TAG, "Fetching FCM registration token failed");
                    }

                    msg.AddMessageData("errorMessage", err);
                }
                else
                {
                    // Get new FCM registration token
                    FCMToken = task.getResult().toString();
                    msg.AddMessageData("fcmToken", FCMToken);
                }

                EpochCorePlayer.sendMessage(msg);
            });
        }
        else
        {
            EpochCallBackMessage msg = new EpochCallBackMessage(callbackID);

            msg.AddMessageData("fcmToken", FCMToken);

            EpochCorePlayer.sendMessage(msg);
        }
    }

    /**
     * Collects the saved JSON of every job with the tag that is still ENQUEUED; a periodic job
     * returns to that state between runs and stays listed, while a finished one-time job does not.
     * With no tagged jobs at all, the message is sent without localPushSettings, and with jobs but
     * none enqueued it carries an empty array. Errors are logged and the message is still sent.
     */
    public static void GetScheduledPushInfoByWorkId(int callBackID)
    {
        Context context = EpochCorePlayer.GetCurrentActivity();
        WorkManager workManager = WorkManager.getInstance(context);
        ListenableFuture<List<WorkInfo>> works = workManager.getWorkInfosByTag(SCHEDULE_TAG_NAME);

        works.addListener(
        () -> {

            EpochCallBackMessage msg = new EpochCallBackMessage(callBackID);

            try
            {
                // The listener runs only once the future has completed, so get() returns without
                // waiting here.
                List<WorkInfo> workInfos = works.get();

                if (!workInfos.isEmpty())
                {
                    JSONArray snapshotArray = new JSONArray();
                    for (WorkInfo work : workInfos)
                    {
                        if(work.getState() == WorkInfo.State.ENQUEUED)
                        {
                            String scheduleData = loadSchedule(context, work.getId().toString());
                            if(!TextUtils.isEmpty(scheduleData))
                            {
                                JSONObject snapshotData = new JSONObject(scheduleData);
                                snapshotArray.put(snapshotData);
                            }
                        }
                    }
                    msg.AddMessageData("localPushSettings", snapshotArray.toString());
                }
                else
                {
                    Log.w(TAG, "GetScheduledPushInfoByWorkId : work not found");
                }
            }
            catch (Exception e)
            {
                Log.w(TAG, "GetScheduledPushInfoByWorkId", e);
            }
            EpochCorePlayer.sendMessage(msg);
        }
        , ContextCompat.getMainExecutor(context));
    }

    /**
     * The name is the keyID string; the saved record stays in SharedPreferences, but a cancelled
     * job no longer appears in the listing.
     */
    public static void CancelScheduledPushByWorkName(String workName)
    {
        if(TextUtils.isEmpty(workName)) return;
        WorkManager workManager = WorkManager.getInstance(EpochCorePlayer.GetCurrentActivity());
        workManager.cancelUniqueWork(workName);
    }

    /**
     * Cancels every tagged job and, when an activity is available, wipes the whole record file so
     * that no stale entries remain.
     */
    public static void CancelAllScheduledPush()
    {
        WorkManager workManager = WorkManager.getInstance(EpochCorePlayer.GetCurrentActivity());
        workManager.cancelAllWorkByTag(SCHEDULE_TAG_NAME);

        if(EpochCorePlayer.GetCurrentActivity() != null)
        {
            SharedPreferences scheduleData = EpochCorePlayer.GetCurrentActivity().getSharedPreferences(SCHEDULE_TAG_NAME, Context.MODE_PRIVATE);
            scheduleData.edit().clear().apply();
        }
    }

    /**
     * Adds workId and regDate (epoch milliseconds) to the original payload and stores it under the
     * work id; any failure, such as unparsable JSON, is silently ignored.
     */
    private static void saveSchedule(Context context, String workId, String scheduleJson)
    {
        try
        {
            JSONObject scheduleData = new JSONObject(scheduleJson);
            scheduleData.put("workId", workId);
            scheduleData.put("regDate", System.currentTimeMillis());

            Log.i(TAG, "saveSchedule: key=" + workId + ", jsonData=" + scheduleData);

            SharedPreferences data = context.getSharedPreferences(SCHEDULE_TAG_NAME, Context.MODE_PRIVATE);
            data.edit().putString(workId, scheduleData.toString()).apply();
        }
        catch (Exception ex) {}
    }

    /**
     * Returns an empty string when no record exists, which the caller treats as "skip".
     */
    private static String loadSchedule(Context context, String workId)
    {
        SharedPreferences data = context.getSharedPreferences(SCHEDULE_TAG_NAME, Context.MODE_PRIVATE);
        return data.getString(workId, "");
    }

    private static void removeSchedule(Context context, String workId)
    {
        SharedPreferences data = context.getSharedPreferences(SCHEDULE_TAG_NAME, Context.MODE_PRIVATE);
        data.edit().remove(workId).apply();
    }

    /**
     * Bound to the main looper and holding everything needed for the final notify, so the download
     * thread only has to send the bitmap.
     */
    static class LoadImageHandler extends Handler
    {
        Context context;
        int id;
        String mode;
        String message;
        NotificationManager manager;
        NotificationCompat.Builder builder;

        public LoadImageHandler(Context context, int id, String mode, String message, NotificationManager manager, NotificationCompat.Builder builder)
        {
            super(Looper.getMainLooper());
            this.context = context;
            this.id = id;
            this.mode = mode;
            this.message = message;
            this.manager = manager;
            this.builder = builder;

        }

        @Override
        public void handleMessage(@NonNull Message msg)
        {

            // BigPictureStyle is applied only when a bitmap was decoded and mode equals "bigimage"
            // in any letter case; a non-empty message becomes the summary text. In every other
            // case the builder is posted unchanged.
            if (msg.obj != null && msg.obj instanceof Bitmap)
            {
                Bitmap bm = (Bitmap) msg.obj;
                // 큰 이미지 모드일 경우
                if (bm != null && !TextUtils.isEmpty(mode) && mode.equalsIgnoreCase(PUSH_MODE_BIG_IMAGE))
                {
                    if (TextUtils.isEmpty(message))
                    {
                        builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bm));
                    }
                    else
                    {
                        builder.setStyle(new NotificationCompat.BigPictureStyle().setSummaryText(message).bigPicture(bm));
                    }
                }
            }
            manager.notify(id, builder.build());
        }
    }

}
