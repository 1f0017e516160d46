package com.lanmevio.fingerprintgestures;

/**
 * Told when an action has been stored for a gesture, so that the running service can hear of it.
 */
public interface GestureSettingListener {
    void onGestureSelected(GestureSetting gestureSetting);
}
