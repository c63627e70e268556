/*
 * Builds a callback reply as JSON. The constructor fixes the callback number, AddMessageData
 * accumulates string entries, and toString wraps both. Each toString call builds a new outer
 * object around the same live messageData.
 */
package com.platform.epoch;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One answer to Unity: the callback number the game gave with its call, and the data added, in
 * the order added. toString() gives the JSON text that EpochCorePlayer.sendMessage hands to Unity.
 */
public class EpochCallBackMessage
{
    private final int callbackNum;
    private final JSONObject messageData = new JSONObject();

    public EpochCallBackMessage(int callbackNum)
    {
        this.callbackNum = callbackNum;
    }

    /**
     * A null value is kept as JSON null, so the game still sees the key.
     */
    public void AddMessageData(String key, String value)
    {
        try
        {
            // Putting a key that is already present overwrites its earlier value.
            messageData.put(key, value != null ? value : JSONObject.NULL);
        }
        catch (JSONException e)
        {
            Log.e("EpochCallBackMessage", "AddMessageData :: " + e.getMessage());
        }
    }

    @Override
    public String toString()
    {
        JSONObject message = new JSONObject();
        try
        {
            message.put("CallbackNum", callbackNum);
            message.put("MessageData", messageData);
        }
        catch (JSONException e)
        {
            Log.e("EpochCallBackMessage", "toString :: " + e.getMessage());
        }
        // Example: number 3 with one entry ("a", "b") gives
        // {"CallbackNum":3,"MessageData":{"a":"b"}}.
        return message.toString();
    }
}
