// Stand-in for Unity's player: Unity is a whole engine and is not rebuilt here. It keeps the
// current activity and logs each message sent to the game (tag "Unity"), so a run can read it.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer
{
    public static Activity currentActivity;

    public static void UnitySendMessage(String objectName, String methodName, String message)
    {
        Log.i("Unity", objectName + "." + methodName + " " + message);
    }
}
