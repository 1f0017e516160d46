package com.lanmevio.fingerprintgestures;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.lanmevio.fingerprintgestures.ui.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app's parts as the app joins them, under Robolectric.
 */
final class Host {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A sensor with an enrolled finger, so that the support library's check finds API 1. */
    static FingerprintManager enrolFinger() {
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        FingerprintManager fingerprintManager = app().getSystemService(FingerprintManager.class);
        ((org.robolectric.shadows.ShadowFingerprintManager) org.robolectric.shadow.api.Shadow.extract(fingerprintManager)).setDefaultFingerprints(1);
        return fingerprintManager;
    }

    /** A created FingerprintService, handed to MainActivity when it binds. */
    static FingerprintService bindableService() {
        FingerprintService service = Robolectric.buildService(FingerprintService.class).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), FingerprintService.class), service.onBind(null));
        return service;
    }

    static MainActivity launchMain(Intent intent) {
        bindableService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent.setClass(app(), MainActivity.class)).setup().get();
        idle();
        return activity;
    }

    /** Waits for a dialog of the given class that a worker thread has asked the UI thread for. */
    static <T extends Dialog> T awaitDialog(Class<T> dialogClass) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialogClass.isInstance(dialog) && dialog.isShowing())
                return dialogClass.cast(dialog);
            Thread.sleep(20);
        }
        throw new AssertionError("no " + dialogClass.getSimpleName() + " shown");
    }
}
