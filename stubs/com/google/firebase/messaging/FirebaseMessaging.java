// Stand-in for the push service's client (Firebase Cloud Messaging): the push service can't be
// had here. getToken() answers a registration token that this stand-in makes once for the app.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging
{
    private static FirebaseMessaging instance;
    private final String token = UUID.randomUUID().toString().replace("-", "");

    public static synchronized FirebaseMessaging getInstance()
    {
        if (instance == null)
        {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public Task<String> getToken()
    {
        // Already-completed task with a random per-process token; FCM fetches a real token.
        return Tasks.forResult(token);
    }
}
