// Stand-in for the bridge to the sign-in service: the service is not rebuilt here. It logs the
// requests it would send and hands its messages to the game as JSON.
package com.platform.epoch;

import android.util.Log;

import java.util.HashMap;

import org.json.JSONObject;

public class EpochWasabii
{
    private static final String TAG = "EpochWasabii";
    private static final EpochWasabii instance = new EpochWasabii();

    public enum BindType
    {
        APPLE(1);

        public final int value;

        BindType(int value)
        {
            this.value = value;
        }
    }

    public static EpochWasabii getInstance()
    {
        return instance;
    }

    public void sendSOAPRequest(String method, HashMap<String, String> params)
    {
        Log.i(TAG, "sendSOAPRequest " + method + " " + new JSONObject(params));
    }

    public void sendEpochMessage(HashMap<String, String> message)
    {
        EpochCorePlayer.sendMessage("Callback", new JSONObject(message).toString());
    }
}
