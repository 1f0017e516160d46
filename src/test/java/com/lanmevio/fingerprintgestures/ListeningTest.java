/*
 * Exercises gesture listening from start to finish. setUp enrols one finger, turns gestures on,
 * maps single tap to web search and maps fast tap to opening this app. Each test then starts
 * FingerprintService, either directly, through MainActivity or through the quick-settings tile,
 * and drives it with the shadowed FingerprintManager, the service's private callback or its SPass
 * identify listener. It checks which activities and services were started, which notification is
 * showing and what the preferences hold. Time moves only through idleFor on the main looper, so
 * the gap between two idleFor calls decides whether two touches form a double tap.
 */
package com.lanmevio.fingerprintgestures;

import static com.lanmevio.fingerprintgestures.Host.app;
import static com.lanmevio.fingerprintgestures.Host.bindableService;
import static com.lanmevio.fingerprintgestures.Host.enrolFinger;
import static com.lanmevio.fingerprintgestures.Host.idle;
import static com.lanmevio.fingerprintgestures.Host.launchMain;
import static com.lanmevio.fingerprintgestures.Host.prefs;
import static com.lanmevio.fingerprintgestures.Host.startService;
import static com.lanmevio.fingerprintgestures.Host.startedActivities;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.service.quicksettings.Tile;

import com.lanmevio.fingerprintgestures.custom_tiles.EnableGesturesTileService;
import com.lanmevio.fingerprintgestures.ui.IconTouchPanelActivity;
import com.lanmevio.fingerprintgestures.ui.MainActivity;
import com.lanmevio.fingerprintgestures.util.FingerprintApiDetector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

/**
 * Instrumenting the app's own package is what ties the app's clock reads to the looper, so every
 * idleFor below moves the time the service measures taps against.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lanmevio.fingerprintgestures")
public class ListeningTest {
    /**
     * startedActivities reports an intent's component class when it has one and its action
     * otherwise, so SEARCH matches the action-only intent of the search gesture, while the other
     * three match explicit intents.
     */
    private static final String SEARCH = Intent.ACTION_WEB_SEARCH;
    private static final String PANEL = IconTouchPanelActivity.class.getName();
    private static final String MAIN = MainActivity.class.getName();
    private static final String RESTART = StartFingerprintActivity.class.getName();

    /**
     * Shadow of the manager enrolled in setUp; authenticationSucceeds and authenticationFails
     * deliver to whatever authentication the service currently has running.
     */
    private ShadowFingerprintManager sensor;

    @Before
    public void setUp() {
        // The app reads System.currentTimeMillis, which this class's instrumentation makes the
        // looper's clock; a home press at 0 ms must be long past.
        idleFor(10000);
        sensor = Shadow.extract(enrolFinger());
        // commit writes the preferences synchronously, so the service sees them as soon as it
        // starts. The fast tap's ":app" key holds this app's package, which is why the cases that
        // expect a fast tap look for MAIN.
        prefs().edit().putBoolean("key_enable_fingerprint_gestures", true)
                .putString("key_gesture_single_tap", "search")
                .putString("key_gesture_fast_tap", "app").putString("key_gesture_fast_tap:app", app().getPackageName()).commit();
    }

    /**
     * Each call builds a new, unbound service instance and starts it as StartFingerprintActivity
     * would; in these tests 1 selects the FingerprintManager path and 2 the SPass path.
     */
    private static FingerprintService listen(int fingerprintApi) {
        return startService(Robolectric.buildService(FingerprintService.class).create(), fingerprintApi);
    }

    /** Bound services count as started too: the last one is the newest. */
    private static Intent lastStartedService() {
        // Robolectric records every started service intent in order; returning null when there are
        // none lets the last SPass case show that no restart happened.
        List<Intent> started = shadowOf(app()).getAllStartedServices();
        return started.isEmpty() ? null : started.get(started.size() - 1);
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Reflection reaches the service's own authCallback, so tests can call onAuthenticationHelp
     * and onAuthenticationError on it; renaming that field makes every test that uses this helper
     * fail here.
     */
    private static FingerprintManager.AuthenticationCallback callback(FingerprintService service) throws Exception {
        Field field = FingerprintService.class.getDeclaredField("authCallback");
        field.setAccessible(true);
        return (FingerprintManager.AuthenticationCallback) field.get(service);
    }

    @Test
    public void mainSwitchStartsListeningAndStopsIt() {
        // The switch starts off, so the click below turns listening on rather than off.
        prefs().edit().putBoolean("key_enable_fingerprint_gestures", false).commit();
        ServiceController<FingerprintService> controller = bindableService();
        MainActivity activity = launchMain(new Intent(), controller);
        PreferenceFragment main = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.fragment_container);

        main.findPreference("key_enable_fingerprint_gestures").performClick(main.getPreferenceScreen());
        // Turning the switch on does not start the service itself; it starts
        // StartFingerprintActivity, which the test then has to build by hand.
        Intent start = shadowOf(app()).getNextStartedActivity();
        assertEquals(RESTART, start.getComponent().getClassName());
        // Setting up StartFingerprintActivity is what starts the service; with one enrolled finger
        // the intent it sends carries API 1.
        ActivityController<StartFingerprintActivity> starter = Robolectric.buildActivity(StartFingerprintActivity.class, start).setup();
        Intent serviceIntent = lastStartedService();
        assertEquals(1, serviceIntent.getIntExtra("fingerprintSDK", 0));
        // The recorded intent is delivered to the same controller that MainActivity bound to, so
        // the switch and the test act on one service instance.
        controller.withIntent(serviceIntent).startCommand(0, 1);
        idle();

        assertTrue(starter.get().isFinishing());
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        // Listening runs as a foreground service whose notification is ongoing, so the user cannot
        // swipe it away.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // With no double-tap action configured, a single touch runs its action straight away,
        // without any idleFor.
        sensor.authenticationSucceeds();
        assertTrue(startedActivities().contains(SEARCH));

        // Clicking the switch again stops the service, and it stops itself rather than being
        // stopped by the activity.
        main.findPreference("key_enable_fingerprint_gestures").performClick(main.getPreferenceScreen());
        idle();
        assertEquals(FingerprintService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void tileShowsTheStoredStateAndTurnsListeningOnAndOff() {
        prefs().edit().putBoolean("key_enable_fingerprint_gestures", false).commit();
        EnableGesturesTileService tile = Robolectric.buildService(EnableGesturesTileService.class).create().get();
        // onStartListening reads the stored flag, which is false here, so the tile shows as
        // inactive.
        tile.onStartListening();
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        // Drains the earlier starts so the next check sees only what the click starts.
        startedActivities();

        // One click flips the tile, stores true and launches StartFingerprintActivity; the second
        // click flips everything back and stops the service.
        tile.onClick();
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        assertTrue(prefs().getBoolean("key_enable_fingerprint_gestures", false));
        assertEquals(List.of(RESTART), startedActivities());

        tile.onClick();
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        assertFalse(prefs().getBoolean("key_enable_fingerprint_gestures", true));
        assertEquals(FingerprintService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void apiDetectionFallsBackFromStoredChoiceToSupportLibraryToSpass() {
        // A stored choice of 2 is returned without any detection taking place.
        prefs().edit().putString("key_fingerprint_api", "2").commit();
        assertEquals(2, FingerprintApiDetector.getFingerprintApi(app()));

        // 7 is not a choice the detector accepts, so it falls back to the support library check,
        // which finds the enrolled finger, and it rewrites the stored value to "1".
        prefs().edit().putString("key_fingerprint_api", "7").commit();
        assertEquals(1, FingerprintApiDetector.getFingerprintApi(app()));
        assertEquals("1", prefs().getString("key_fingerprint_api", null));

        // With no fingerprints enrolled the support library path is gone, so the result depends on
        // the manufacturer: "samsung" gives 2 and "Google" gives -1.
        sensor.setDefaultFingerprints(0);
        prefs().edit().remove("key_fingerprint_api").commit();
        ShadowBuild.setManufacturer("samsung");
        assertEquals(2, FingerprintApiDetector.getFingerprintApi(app()));

        // Cleared again so that a value stored by the previous call cannot be returned as it is.
        prefs().edit().remove("key_fingerprint_api").commit();
        ShadowBuild.setManufacturer("Google");
        assertEquals(-1, FingerprintApiDetector.getFingerprintApi(app()));
    }

    @Test
    public void fingerprintManagerTouchesRunTheirTapsAndListenAgain() throws Exception {
        // Once a double-tap action exists, a single touch must wait out the double-tap delay
        // before it counts as a single tap.
        prefs().edit().putString("key_gesture_double_tap", "icon_touch_panel").commit();
        FingerprintService service = listen(1);

        // A success ends that authentication, so the service at once asks StartFingerprintActivity
        // to listen again; the search itself only appears after the delay passes.
        sensor.authenticationSucceeds();
        assertEquals(List.of(RESTART), startedActivities());
        idleFor(1000);
        assertEquals(List.of(SEARCH), startedActivities());

        // The restart recorded above is not actually run, so the test starts a service again by
        // hand to keep listening.
        startService(Robolectric.buildService(FingerprintService.class).create(), 1);
        // Two failed matches 200 ms apart fall within the default delay and make one double tap,
        // which opens the icon touch panel.
        sensor.authenticationFails();
        idleFor(200);
        sensor.authenticationFails();
        idleFor(1000);
        assertEquals(List.of(PANEL), startedActivities());

        // The help callback is expected to run the fast-tap action, which setUp points at this
        // app, so MAIN appears once the delay passes.
        callback(service).onAuthenticationHelp(1, "Moved too fast");
        idleFor(1000);
        assertEquals(List.of(MAIN), startedActivities());
    }

    @Test
    public void tapsFartherApartThanTheDelayAreTwoSingleTaps() {
        prefs().edit().putString("key_gesture_double_tap", "icon_touch_panel").commit();
        listen(1);

        sensor.authenticationFails();
        // A 1500 ms gap is longer than the default delay, so each touch runs the single-tap search
        // on its own.
        idleFor(1500);
        sensor.authenticationFails();
        idleFor(1000);

        assertEquals(List.of(SEARCH, SEARCH), startedActivities());
    }

    @Test
    public void onlyRegisteredFingerprintsIgnoresUnknownFingers() {
        // With this option set, unrecognised fingers produce no gesture at all.
        prefs().edit().putBoolean("key_allow_only_registered_fingerprints", true).commit();
        listen(1);

        sensor.authenticationFails();
        idleFor(1000);

        assertTrue(startedActivities().isEmpty());
    }

    @Test
    public void sensorErrorShowsTheErrorNotificationWhoseRetryListensAgain() throws Exception {
        FingerprintService service = listen(1);

        // An error leaves the service not listening; the foreground notification switches to an
        // "Error" state whose Retry action holds a PendingIntent for StartFingerprintActivity.
        callback(service).onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_HW_UNAVAILABLE, "Unavailable");

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Error", notification.extras.getString(Notification.EXTRA_SUB_TEXT));
        assertEquals("Retry", notification.actions[0].title);
        assertEquals(RESTART, shadowOf(notification.actions[0].actionIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void spassCallbacksGiveTapsAndListenAgain() {
        // The SPass path is only chosen on this manufacturer.
        ShadowBuild.setManufacturer("samsung");
        FingerprintService service = listen(2);

        // Status 0 gives a single tap at once, because setUp sets no double-tap action.
        service.identifyListener.onFinished(0);
        assertEquals(List.of(SEARCH), startedActivities());
        // onCompleted restarts listening by starting the service again with API 2, not by
        // launching an activity.
        service.identifyListener.onCompleted();
        Intent restart = lastStartedService();
        assertEquals(2, restart.getIntExtra("fingerprintSDK", 0));

        // onStarted followed by onReady, with no onFinished in between, is expected to count as a
        // fast tap.
        service.identifyListener.onStarted();
        service.identifyListener.onReady();
        assertEquals(List.of(MAIN), startedActivities());
    }

    @Test
    public void spassStatusCodesDecideTapAndRestart() {
        ShadowBuild.setManufacturer("samsung");
        FingerprintService service = listen(2);
        // Cleared so lastStartedService reports only restarts caused by the callbacks below.
        shadowOf(app()).clearStartedServices();

        // Here onCompleted comes before onFinished, and the test still expects status 12 to give
        // MAIN and a restart.
        service.identifyListener.onCompleted();
        service.identifyListener.onFinished(12);
        assertEquals(List.of(MAIN), startedActivities());
        assertEquals(2, lastStartedService().getIntExtra("fingerprintSDK", 0));
        shadowOf(app()).clearStartedServices();

        // With only registered fingerprints allowed, status 16 starts nothing, but listening still
        // restarts.
        prefs().edit().putBoolean("key_allow_only_registered_fingerprints", true).commit();
        service.identifyListener.onFinished(16);
        service.identifyListener.onCompleted();
        assertTrue(startedActivities().isEmpty());
        assertEquals(2, lastStartedService().getIntExtra("fingerprintSDK", 0));
        shadowOf(app()).clearStartedServices();

        // Status 7 is expected to stop listening instead of restarting it, and to switch the
        // notification to "Error".
        service.identifyListener.onFinished(7);
        service.identifyListener.onCompleted();
        assertNull(lastStartedService());
        assertEquals("Error", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_SUB_TEXT));
    }

    @Test
    public void demoModeNamesTheTapInsteadOfActing() {
        prefs().edit().putBoolean("key_fingerprint_demo_mode", true).commit();
        listen(1);

        // In demo mode a toast names the detected tap, and no gesture action runs.
        sensor.authenticationFails();
        idleFor(1000);
        assertEquals("Single tap", ShadowToast.getTextOfLatestToast());
        sensor.authenticationFails();
        idleFor(200);
        // No idleFor follows the second touch, because a double tap is known at once and does not
        // wait for the delay.
        sensor.authenticationFails();
        assertEquals("Double tap", ShadowToast.getTextOfLatestToast());
        assertFalse(startedActivities().contains(SEARCH));
    }

    @Test
    public void settingsChangesReachTheRunningService() {
        prefs().edit().putString("key_gesture_double_tap", "icon_touch_panel").commit();
        ServiceController<FingerprintService> controller = bindableService();
        // Starting the service and then binding MainActivity to the same controller lets
        // preference changes made with the activity open reach the running service.
        startService(controller, 1);
        launchMain(new Intent(), controller);

        // Lowering the delay to 300 ms makes the 500 ms gap below count as two single taps,
        // although the same gap would fall within the default delay.
        prefs().edit().putString("key_double_tap_delay", "300").commit();
        idle();
        startedActivities();
        sensor.authenticationFails();
        idleFor(500);
        sensor.authenticationFails();
        idleFor(300);
        // Counting SEARCH ignores any other entries the list may hold.
        assertEquals(2, java.util.Collections.frequency(startedActivities(), SEARCH));

        // Switching the stored API makes the service stop itself and relaunch
        // StartFingerprintActivity with the new API; after 400 ms more the test expects one more
        // start carrying 2.
        prefs().edit().putString("key_fingerprint_api", "2").commit();
        idle();
        Intent restart = shadowOf(app()).getNextStartedActivity();
        assertEquals(RESTART, restart.getComponent().getClassName());
        assertEquals(2, restart.getIntExtra("fingerprintSDK", 0));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        idleFor(400);
        assertEquals(2, shadowOf(app()).getNextStartedActivity().getIntExtra("fingerprintSDK", 0));
    }

    @Test
    public void screenOffCancelsUnlockListensAgainAndHomePressDropsTheNextGesture() {
        ServiceController<FingerprintService> controller = Robolectric.buildService(FingerprintService.class).create();
        startService(controller, 1);

        // Screen off cancels the running authentication, so the shadow throws because nothing is
        // listening; unlocking the device restarts listening through StartFingerprintActivity
        // after the looper advances.
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertThrows(IllegalStateException.class, sensor::authenticationSucceeds);
        app().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idleFor(400);
        assertEquals(List.of(RESTART), startedActivities());

        startService(controller, 1);
        // A home-key close of system dialogs makes the service drop the next gesture only: the
        // first success starts no search, and after a restart the next success does.
        app().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        idle();
        sensor.authenticationSucceeds();
        assertFalse(startedActivities().contains(SEARCH));
        startService(controller, 1);
        sensor.authenticationSucceeds();
        assertTrue(startedActivities().contains(SEARCH));
    }
}
