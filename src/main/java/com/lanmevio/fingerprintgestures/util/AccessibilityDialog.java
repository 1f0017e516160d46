/*
 * Shows a prompt that leads the user to the system accessibility settings, but only while
 * MyAccessibilityService.connected is false.
 */
package com.lanmevio.fingerprintgestures.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import com.lanmevio.fingerprintgestures.MyAccessibilityService;
import com.lanmevio.fingerprintgestures.R;

public class AccessibilityDialog {

    /**
     * Returns the dialog already shown when the service is not connected, and null otherwise, so
     * callers must handle null. Because the dialog is not cancelable, back or an outside touch
     * won't close it, only its buttons.
     */
    public static AlertDialog createDialog(final Context context) {
        if (!MyAccessibilityService.connected) {
            return new AlertDialog.Builder(context, R.style.AppDialog)
                    .setMessage(context.getString(R.string.accessibility_service_1) + " " +
                            context.getString(R.string.accessibility_service_2, context.getString(R.string.fingerprint_gestures)))
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // NEW_TASK lets this start from any Context, including a non-activity
                            // one.
                            context.startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                    Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT));
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .setCancelable(false)
                    .show();
        }

        return null;
    }
}
