// Stand-in for the NMSS security SDK (native code and its own server), written from this project's
// callers (EpochNMSS.kt). Each call logs what it received under the tag "NmssSa"; getCertValue
// computes a value from the token and the app version.
package nmss.app;

import android.app.Activity;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class NmssSa {
    private static final String TAG = "NmssSa";
    private static final String VERSION = "0.0.0-stand-in";
    private static final NmssSa INSTANCE = new NmssSa();

    private volatile String appVersion = "";

    private NmssSa() {
    }

    public static NmssSa getInstObj() {
        return INSTANCE;
    }

    /** listener is unused; EpochNMSS passes null. */
    public void init(Activity activity, Object listener, String appVersion) {
        this.appVersion = appVersion != null ? appVersion : "";
        Log.i(TAG, "init activity=" + (activity != null ? activity.getClass().getName() : "null")
                + " listener=" + listener + " appVersion=" + appVersion);
    }

    public void run(String personId) {
        Log.i(TAG, "run personId=" + personId);
    }

    /** Hex SHA-256 of the token followed by the app version given to init. */
    public String getCertValue(String token) {
        String value;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((token + appVersion).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            value = hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        Log.i(TAG, "getCertValue token=" + token + " value=" + value);
        return value;
    }

    public void detectApkIntgError(boolean failType, boolean notifyToServer) {
        Log.i(TAG, "detectApkIntgError failType=" + failType + " notifyToServer=" + notifyToServer);
    }

    public String getVersion() {
        Log.i(TAG, "getVersion " + VERSION);
        return VERSION;
    }

    public void onResume() {
        Log.i(TAG, "onResume");
    }

    public void onPause() {
        Log.i(TAG, "onPause");
    }

    public void GetPoint(float x, float y) {
        Log.i(TAG, "GetPoint x=" + x + " y=" + y);
    }
}
