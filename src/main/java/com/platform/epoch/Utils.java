package com.platform.epoch;

import com.fenretia.st.BuildConfig;

/**
 * App-wide values shared with the Kotlin side.
 */
public class Utils {
    /** The app's version name, as passed to the NMSS SDK by EpochNMSS. */
    public static final String appVersion = BuildConfig.VERSION_NAME;
}
