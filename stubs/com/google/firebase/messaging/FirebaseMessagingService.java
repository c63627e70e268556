// Stand-in for the push service's Android service (Firebase Cloud Messaging): the push service
// can't be had here. The host delivers messages and new tokens by calling these methods.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service
{
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
    }

    public void onNewToken(String token)
    {
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
