/*
 * Its method returns void, so a listener can observe events but cannot consume them.
 */
package com.platform.epoch;

import android.view.MotionEvent;

/**
 * Observes every touch event that reaches EpochCorePlayerActivity.
 */
public interface EpochTouchEventListener
{
    void dispatchTouchEvent(MotionEvent ev);
}
