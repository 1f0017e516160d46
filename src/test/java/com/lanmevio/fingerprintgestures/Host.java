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

import java.util.ArrayList;
import java.util.List;

import com.lanmevio.fingerprintgestures.ui.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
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
    static ServiceController<FingerprintService> bindableService() {
        ServiceController<FingerprintService> controller = Robolectric.buildService(FingerprintService.class).create();
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), FingerprintService.class), controller.get().onBind(null));
        return controller;
    }

    /** FingerprintService as StartFingerprintActivity starts it, with the given API. */
    static FingerprintService startService(ServiceController<FingerprintService> controller, int fingerprintApi) {
        controller.withIntent(new Intent(app(), FingerprintService.class).putExtra("fingerprintSDK", fingerprintApi)).startCommand(0, 1);
        idle();
        return controller.get();
    }

    static MainActivity launchMain(Intent intent) {
        return launchMain(intent, bindableService());
    }

    static MainActivity launchMain(Intent intent, ServiceController<FingerprintService> boundService) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent.setClass(app(), MainActivity.class)).setup().get();
        idle();
        return activity;
    }

    /** Every activity started since the last call, oldest first: its component's class, else its action. */
    static List<String> startedActivities() {
        List<String> started = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app()).getNextStartedActivity()) != null; )
            started.add(0, intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction());
        return started;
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
