/*
 * Mirrors four Activity callbacks, with the same parameters, as one interface a listener
 * implements.
 */
package com.platform.epoch;

import android.content.Intent;

/**
 * Receives the events that EpochCorePlayerActivity fans out to its registered listeners.
 */
public interface EpochActivityEventListener
{
    void onPause();

    void onResume();

    void onNewIntent(Intent intent);

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
