/*
 * Accessibility service that performs global actions on request: a start command with an int
 * "gesture_action" extra is passed to performGlobalAction, while -1 or a missing extra does
 * nothing. Incoming events are only logged. The static connected flag reports whether the service
 * is bound.
 */
package com.lanmevio.fingerprintgestures;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

public class MyAccessibilityService extends AccessibilityService {

    private static final String TAG = MyAccessibilityService.class.getName();
    /**
     * True from onServiceConnected until onUnbind; it is static, so other classes can read it
     * without a reference to the service.
     */
    public static boolean connected;

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        Log.i(TAG, "onAccessibilityEvent: " + event.toString());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onInterrupt() {
        Log.i(TAG, "onInterrupt");
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        connected = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int action = intent != null ? intent.getIntExtra("gesture_action", -1) : -1;
        if (action != -1)
            performGlobalAction(action);

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        connected = false;
        return super.onUnbind(intent);
    }
}
