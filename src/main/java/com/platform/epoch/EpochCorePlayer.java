package com.platform.epoch;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.github.dhaval2404.imagepicker.ImagePicker;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Static bridge between Android and Unity. Results return to Unity as EpochCallBackMessage text
 * through UnitySendMessage, always on the UI thread.
 */
public class EpochCorePlayer {
    private static final String TAG ="EpochCorePlayer";

    private static String CallBackObject;
    private static String ClientID;
    public static void SetClientID(String clientID) {
        ClientID = clientID;
    }
    public static String GetClientID() {
        return ClientID;
    }

    /**
     * The name is stored even when null, which makes the two-argument sendMessage target a null
     * object. Returns true only for a non-null name.
     */
    public static boolean SetCallBackObject(String callbackObject)
    {
        CallBackObject = callbackObject;

        if (CallBackObject != null)
        {
            Log.i(TAG, "EpochCorePlayer Set CallBack Object :: "+callbackObject);
            return true;
        }
        else
        {
            Log.e(TAG, "EpochCorePlayerSet CallBack Object Fail");
            return false;
        }
    }

    public static void sendMessage(String methodName, String messageBody)
    {
        sendMessage(CallBackObject, methodName, messageBody);
    }

    /**
     * Null messages are dropped. Others go as toString() text to the "Callback" method of the
     * stored callback object.
     */
    public static void sendMessage(EpochCallBackMessage epochCallBackMessage)
    {
        if (epochCallBackMessage == null)
        {
            return;
        }
        sendMessage("Callback", epochCallBackMessage.toString());
    }

    public static void sendMessage(String objectName, String methodName, String messageBody)
    {
        // Check if the current thread is the main thread
        if (Looper.myLooper() == Looper.getMainLooper())
        {
            UnityPlayer.UnitySendMessage(objectName, methodName, messageBody);
        }
        else
        {
            // With no current activity, a message sent off the main thread is silently dropped.
            Activity activity = GetCurrentActivity();
            if (activity != null)
            {
                activity.runOnUiThread(() -> UnityPlayer.UnitySendMessage(objectName, methodName, messageBody));
            }
        }
    }

    public static Activity GetCurrentActivity()
    {
        return UnityPlayer.currentActivity;
    }

    /**
     * getIdentifier returns 0 when no resource of that name and type exists in this package.
     */
    public static int getResourceId(Context context, String resourceType, String resourceName) {
        return context.getResources().getIdentifier(resourceName, resourceType, context.getPackageName());
    }

    /**
     * Requires a current activity. Returns null only when its application context is null.
     */
    public static String GetAndroidID()
    {
        Context context = GetCurrentActivity().getApplicationContext();
        if (context == null)
        {
            Log.e(TAG, "getAndroidID. context is null");
            return null;
        }
        String androidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return androidID;
    }

    /**
     * getAdvertisingIdInfo blocks and must not run on the main thread, so it runs on its own
     * executor. Each call sends exactly one "adId" callback, including on the rethrow path.
     */
    public static void GetAndroidADIDInternal(int callbackNum)
    {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            String adId = "00000000-0000-0000-0000-000000000000";
            AdvertisingIdClient.Info adInfo = null;
            try {
                adInfo = AdvertisingIdClient.getAdvertisingIdInfo(GetCurrentActivity().getApplicationContext());
            } catch (GooglePlayServicesNotAvailableException e) {
                Log.e(TAG, "error GooglePlayServicesNotAvailableException:: "+e.getMessage());
                // Google Play services is not available
            } catch (IOException e) {
                Log.e(TAG, "error IOException:: "+e.getMessage());
                // Unrecoverable error
            } catch (NullPointerException e) {
                Log.e(TAG, "error NullPointerException:: "+e.getMessage());
                // Unrecoverable error
            } catch (Throwable e) {
                // Report the default id, then pass the failure on
                EpochCallBackMessage epochCallBackMessage = new EpochCallBackMessage(callbackNum);
                epochCallBackMessage.AddMessageData("adId", adId);
                sendMessage(epochCallBackMessage);
                // The original throwable escapes the executor task unchanged. The throw keyword
                // only marks the end of this path.
                throw EpochCorePlayer.<RuntimeException>sneakyThrow(e);
            }
            if (adInfo != null) {
                boolean isLimitAdTrackingEnabled = adInfo.isLimitAdTrackingEnabled();
                // The real id replaces the default only when ad tracking is not limited.
                if (!isLimitAdTrackingEnabled)
                {
                    adId = adInfo.getId(); // The AAID managed by Google
                }
            }
            EpochCallBackMessage epochCallBackMessage = new EpochCallBackMessage(callbackNum);
            epochCallBackMessage.AddMessageData("adId", adId);
            sendMessage(epochCallBackMessage);
            executor.shutdown();
        });
    }

    /**
     * 5*1024*1024 = 5,242,880 bytes. compress() below takes kilobytes: 5,242,880/1024 = 5120.
     */
    public static final int IMAGE_UPLOAD_MAX_SIZE_BYTE = 5*1024*1024;

    /**
     * Only one gallery request can be pending. A second call overwrites this number, and the
     * result is reported under the latest one.
     */
    private static int profileCallbackNum;
    public static void getImageFromGallery(boolean isCircularFormat, int callbackNum)
    {
        profileCallbackNum = callbackNum;

        ImagePicker.Builder builder = ImagePicker.with(GetCurrentActivity())
                .galleryOnly()
                .galleryMimeTypes(new String[] {"image/png", "image/jpg", "image/jpeg"})
                .compress(IMAGE_UPLOAD_MAX_SIZE_BYTE/1024)
                .maxResultSize(2048, 2048)
                .saveDir(new File(GetCurrentActivity().getExternalCacheDir(), "ImagePicker"));

        if (isCircularFormat)
        {
            builder.cropSquare();
        }
        builder.start(EpochCorePlayerActivity.REQUEST_CODE_IMAGE_GALLERY);
    }

    public static void GetLocalTimeZone(int callbackNum)
    {
        String errorMessage = null;

        TimeZone tz = TimeZone.getDefault();
        // The UTC calendar only supplies the current instant. The zone does not change `now`.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.getDefault());
        Date now = calendar.getTime();
        // Raw offset in minutes, ignoring daylight saving: UTC+9 gives 32,400,000 ms / 60,000 =
        // 540.
        int tzBaseUtcOffset = tz.getRawOffset() / (60 * 1000);
        // Formats with the default zone at the current instant, so unlike baseUtcOffset it
        // includes daylight saving.
        @SuppressLint("SimpleDateFormat") DateFormat dateFormat = new SimpleDateFormat("ZZZZZ", Locale.getDefault());
        String tzDisplayName = dateFormat.format(now);

        JSONObject localTimeZoneJson = new JSONObject();
        EpochCallBackMessage epochCallBackMessage = new EpochCallBackMessage(callbackNum);

        try
        {
            localTimeZoneJson.put("id", tz.getID());
            localTimeZoneJson.put("baseUtcOffset", tzBaseUtcOffset);
            localTimeZoneJson.put("displayName", tzDisplayName);
            localTimeZoneJson.put("standardDisplayName", tz.getDisplayName(/*daylightTime =*/ false, TimeZone.LONG));

            epochCallBackMessage.AddMessageData("localTimeZoneJson", localTimeZoneJson.toString());

        } catch (Exception exception) {
            errorMessage = "GetLocalTimeZone Exception: " + exception;
        }

        // A callback is still sent on failure, carrying errorMessage and possibly no
        // localTimeZoneJson.
        if (errorMessage != null)
        {
            Log.e(TAG, errorMessage);
            epochCallBackMessage.AddMessageData("errorMessage", errorMessage);
        }
        sendMessage(epochCallBackMessage);
    }

    /**
     * Acts only on the gallery request code. Sends exactly one callback under profileCallbackNum.
     * resultCode is "0" with errorCode "0" on success, and "1" with "4019" otherwise.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == EpochCorePlayerActivity.REQUEST_CODE_IMAGE_GALLERY)
        {
            String errorCode = "4019";
            String resultCodeStr = "1";
            String errorMessage = "";
            String absolutePath = "";

            if (resultCode == Activity.RESULT_OK)
            {
                Uri selectedImage = data.getData();
                String uriPath = selectedImage.getPath(); // ex) /storage/emulated/0/Android/data/com.fenretia.st/cache/ImagePicker/image.jpg
                // Files under the picker's saveDir are already compressed and size-capped.
                // Anything else is copied through compressAndSaveImage.
                if (uriPath.startsWith(GetCurrentActivity().getExternalCacheDir()+"/ImagePicker/"))
                {
                    // Use ImagePicker's picked file as it is.
                    absolutePath = selectedImage.getPath();
                    resultCodeStr = "0";
                    errorCode = "0";
                }
                else
                {
                    // Compress and save only if it is an external file.
                    File imageFile = compressAndSaveImage(selectedImage);
                    if (imageFile == null) {
                        absolutePath = "";
                        resultCodeStr = "1";
                        errorCode = "4019";
                        errorMessage = "getImagePath Error: File not found";
                    } else {
                        absolutePath = imageFile.getAbsolutePath();
                        resultCodeStr = "0";
                        errorCode = "0";
                    }
                }
            }
            else if (resultCode == ImagePicker.RESULT_ERROR)
            {
                // Error result from the picker: its message is passed on after the fixed prefix.
                String error = ImagePicker.getError(data);
                errorMessage = "getImagePath Error: "+error;
                errorCode = "4019";
                resultCodeStr = "1";
            }
            else
            {
                resultCodeStr = "1";
                errorMessage = "getImagePath Error: Cancelled";
                errorCode = "4019";
            }

            EpochCallBackMessage epochCallBackMessage = new EpochCallBackMessage(profileCallbackNum);
            epochCallBackMessage.AddMessageData("resultCode", resultCodeStr);
            epochCallBackMessage.AddMessageData("errorCode", errorCode);
            epochCallBackMessage.AddMessageData("errorMessage", errorMessage);
            epochCallBackMessage.AddMessageData("imagePath", absolutePath);
            sendMessage(epochCallBackMessage);
        }
    }

    /**
     * Decodes the URI and writes a PNG into the internal cache, named by millisecond timestamp.
     * PNG ignores the quality value. Returns null on any exception, including an image that cannot
     * be decoded.
     */
    public static File compressAndSaveImage(Uri imageUri) {
        try {
            // Load image
            InputStream inputStream = GetCurrentActivity().getContentResolver().openInputStream(imageUri);
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            if (inputStream != null) {
                inputStream.close();
            }
            if (bitmap == null) {
                return null;
            }

            // Create file path
            String fileName = "compressed_image_" + System.currentTimeMillis() + ".png";
            File imageFile = new File(GetCurrentActivity().getCacheDir(), fileName);

            // Save the compressed image
            FileOutputStream fos = new FileOutputStream(imageFile);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();

            return imageFile; // Return the saved file
        } catch (Exception e) {
            e.printStackTrace();
            return null; // Return null if there was an error
        }
    }

    // Rethrows any throwable without having to declare it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, and the cast is erased, so checked
        // throwables pass through unchanged.
        throw (T) thrown;
    }
}
