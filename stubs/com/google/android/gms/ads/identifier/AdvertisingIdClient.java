// Stand-in for Google Play services' advertising-id client, written from this project's callers
// (EpochCorePlayer.GetAndroidADIDInternal). Gives this install one stable random id, kept in the
// app's SharedPreferences; ad tracking is never limited.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {
    private static final String PREFS_NAME = "advertising_id_stand_in";
    private static final String KEY_ID = "advertising_id";

    /** Returns the saved id, creating and saving it on first use. Blocking; call off the main thread. */
    public static synchronized Info getAdvertisingIdInfo(Context context)
            throws IOException, GooglePlayServicesNotAvailableException {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_ID, null);
        if (id == null) {
            // A random id saved per install, with ad tracking never limited, unlike Play services,
            // which reports the device's advertising id and the user's setting.
            id = UUID.randomUUID().toString();
            if (!prefs.edit().putString(KEY_ID, id).commit()) {
                throw new IOException("Could not save the advertising id");
            }
        }
        return new Info(id, false);
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        Info(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }
}
