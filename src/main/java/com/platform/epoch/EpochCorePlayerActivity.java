package com.platform.epoch;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Window;

import com.unity3d.player.UnityPlayerActivity;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Unity activity that fans lifecycle, intent, result and touch events out to registered listeners.
 * Copy-on-write lists let a listener add or remove listeners during a dispatch.
 */
public class EpochCorePlayerActivity extends UnityPlayerActivity {
    private final static String TAG = "EpochCorePlayerActivity";
    public final static int REQUEST_CODE_WASABII_LOGIN = 99;
    public final static int REQUEST_CODE_WASABII_LOGOUT = 98;
    public final static int REQUEST_CODE_GOOGLE_SIGN_IN = 1001;
    public final static int REQUEST_CODE_IMAGE_GALLERY = 1000;
    public final static int REQUEST_CODE_FILE_CHOOSER = 1002;

    private final CopyOnWriteArrayList<EpochActivityEventListener> activityEventListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<EpochTouchEventListener> touchEventListeners = new CopyOnWriteArrayList<>();

    /**
     * The class is loaded by name first. If it cannot be loaded, only a warning is logged and
     * initialize is skipped.
     */
    public void initNMSSsa()
    {
        try {
            ClassLoader classLoader = getClass().getClassLoader();

            if (classLoader != null)
            {
                Class<?> nmssClass = classLoader.loadClass("com.platform.epoch.EpochNMSS");
                if (nmssClass != null)
                {
                    EpochNMSS.getInstance().initialize(this);
                }
            }
        } catch (ClassNotFoundException e) {
            Log.w(TAG, "ClassNotFoundException :: "+e.getMessage());
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this precedes
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPause() {
        // Listeners see pause and resume before the Unity player does.
        for (EpochActivityEventListener l : activityEventListeners) {
            if (l != null) {
                l.onPause();
            }
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        for (EpochActivityEventListener l : activityEventListeners) {
            if (l != null) {
                l.onResume();
            }
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void addActivityEventListener(EpochActivityEventListener listener) {
        // Duplicates are ignored, so each listener gets an event once.
        if (!activityEventListeners.contains(listener)) {
            activityEventListeners.add(listener);
        }
    }

    public void removeActivityEventListener(EpochActivityEventListener listener) {
        activityEventListeners.remove(listener);
    }

    public void addTouchEventListener(EpochTouchEventListener listener) {
        if (!touchEventListeners.contains(listener)) {
            touchEventListeners.add(listener);
        }
    }

    public void removeTouchEventListener(EpochTouchEventListener listener) {
        touchEventListeners.remove(listener);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        for (EpochActivityEventListener l : activityEventListeners) {
            if (l != null) {
                l.onNewIntent(intent);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Every result goes to the listeners first. EpochCorePlayer then handles only the gallery
        // request code.
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG,"onActivityResult requestCode: "+requestCode+", resultCode: "+resultCode);
        for (EpochActivityEventListener l : activityEventListeners) {
            if (l != null) {
                l.onActivityResult(requestCode, resultCode, data);
            }
        }

        EpochCorePlayer.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        // Listeners only observe. The event always reaches super, whose result is returned.
        for (EpochTouchEventListener l : touchEventListeners) {
            if (l != null)
            {
                l.dispatchTouchEvent(ev);
            }
        }
        return super.dispatchTouchEvent(ev);
    }
}
