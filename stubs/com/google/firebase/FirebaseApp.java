// Stand-in for the push service's app object (Firebase): the push service can't be had here.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp
{
    private static FirebaseApp instance;

    public static FirebaseApp initializeApp(Context context)
    {
        // Ignores the context and reads no Firebase options.
        if (instance == null)
        {
            instance = new FirebaseApp();
        }
        return instance;
    }
}
