package com.lanmevio.fingerprintgestures;

import static com.lanmevio.fingerprintgestures.Host.app;
import static com.lanmevio.fingerprintgestures.Host.idle;
import static com.lanmevio.fingerprintgestures.Host.launchMain;
import static com.lanmevio.fingerprintgestures.Host.prefs;
import static com.lanmevio.fingerprintgestures.Host.startService;
import static com.lanmevio.fingerprintgestures.Host.startedActivities;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.StatusBarManager;
import android.content.Intent;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.view.KeyEvent;

import com.lanmevio.fingerprintgestures.ui.IconTouchPanelActivity;
import com.lanmevio.fingerprintgestures.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lanmevio.fingerprintgestures")
public class ActionsTest {
    private static final File SU_LOG = new File(System.getenv("SU_LOG"));

    private ServiceController<FingerprintService> controller;
    private FingerprintService service;

    @Before
    public void setUp() throws Exception {
        // A home press at 0 ms on the looper's clock must be long past.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Files.deleteIfExists(SU_LOG.toPath());
        MyAccessibilityService.connected = true;
        prefs().edit().putBoolean("key_enable_fingerprint_gestures", true).commit();
        ShadowBuild.setManufacturer("samsung");
        controller = Host.bindableService();
        service = startService(controller, 2);
        startedActivities();
    }

    @After
    public void disconnectAccessibility() {
        MyAccessibilityService.connected = false;
    }

    /** A single tap on the Samsung sensor, whose taps run at once. */
    private void tap(String action) {
        prefs().edit().putString("key_gesture_single_tap", action).commit();
        service.identifyListener.onFinished(0);
    }

    private static List<Integer> globalActionsSent() {
        List<Integer> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app()).getAllStartedServices())
            if (intent.getComponent().getClassName().equals(MyAccessibilityService.class.getName()))
                actions.add(intent.getIntExtra("gesture_action", -1));
        return actions;
    }

    @Test
    public void globalActionsReachTheAccessibilityService() {
        String[] keys = {"home", "power_button_menu", "open_notifications_panel", "open_quick_settings", "back", "recent_apps", "toggle_split_screen"};
        for (String key : keys)
            tap(key);

        assertEquals(List.of(AccessibilityService.GLOBAL_ACTION_HOME, AccessibilityService.GLOBAL_ACTION_POWER_DIALOG,
                AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS, AccessibilityService.GLOBAL_ACTION_QUICK_SETTINGS,
                AccessibilityService.GLOBAL_ACTION_BACK, AccessibilityService.GLOBAL_ACTION_RECENTS,
                AccessibilityService.GLOBAL_ACTION_TOGGLE_SPLIT_SCREEN), globalActionsSent());
        Intent last = shadowOf(app()).getAllStartedServices().get(shadowOf(app()).getAllStartedServices().size() - 1);
        MyAccessibilityService accessibility = Robolectric.buildService(MyAccessibilityService.class, last).create().startCommand(0, 1).get();
        assertEquals(List.of(AccessibilityService.GLOBAL_ACTION_TOGGLE_SPLIT_SCREEN), shadowOf(accessibility).getGlobalActionsPerformed());
    }

    @Test
    public void fingerprintManagerNavigationWaitsForTheRestartAndRunsOnce() {
        ShadowFingerprintManager sensor = Shadow.extract(Host.enrolFinger());
        ServiceController<FingerprintService> listening = Robolectric.buildService(FingerprintService.class).create();
        startService(listening, 1);
        prefs().edit().putString("key_gesture_single_tap", "back").putString("key_gesture_fast_tap", "switch_to_last_app").commit();

        sensor.authenticationSucceeds();
        assertEquals(List.of(), globalActionsSent());
        startService(listening, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(List.of(AccessibilityService.GLOBAL_ACTION_BACK), globalActionsSent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(List.of(AccessibilityService.GLOBAL_ACTION_BACK), globalActionsSent());
        // An unknown finger leaves the session running, so its tap acts at once.
        sensor.authenticationFails();
        assertEquals(List.of(AccessibilityService.GLOBAL_ACTION_BACK, AccessibilityService.GLOBAL_ACTION_BACK), globalActionsSent());

        shadowOf(app()).clearStartedServices();
        service.identifyListener.onStarted();
        service.identifyListener.onReady();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(List.of(AccessibilityService.GLOBAL_ACTION_RECENTS, AccessibilityService.GLOBAL_ACTION_RECENTS), globalActionsSent());

        // With a double tap set, the single tap waits out the delay, past the touch's restart.
        prefs().edit().putString("key_gesture_double_tap", "home").commit();
        sensor.authenticationSucceeds();
        startService(listening, 1);
        startedActivities();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(List.of(StartFingerprintActivity.class.getName()), startedActivities());
        startService(listening, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(AccessibilityService.GLOBAL_ACTION_BACK, (int) globalActionsSent().get(2));
    }

    @Implements(StatusBarManager.class)
    public static class RecordingStatusBar {
        static final List<String> calls = new ArrayList<>();

        @Implementation
        protected void expandNotificationsPanel() {
            calls.add("notifications");
        }

        @Implementation
        protected void expandSettingsPanel() {
            calls.add("settings");
        }

        @Implementation
        protected void collapsePanels() {
            calls.add("collapse");
        }
    }

    @Test
    @Config(shadows = RecordingStatusBar.class)
    public void panelTogglesOpenAPanelAndCloseItOnTheNextTap() {
        tap("toggle_notifications_panel");
        tap("toggle_notifications_panel");
        tap("toggle_quick_settings");
        tap("toggle_notifications_panel");

        assertEquals(List.of("notifications", "collapse", "settings", "collapse"), RecordingStatusBar.calls);
    }

    @Test
    public void globalActionWithoutTheAccessibilityServiceOpensMainWithItsDialog() {
        MyAccessibilityService.connected = false;
        tap("home");

        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("showAccessibilityDialog", false));
        assertEquals(List.of(), globalActionsSent());
    }

    @Test
    public void mediaKeysGoToTheAudioManager() {
        tap("play_pause");
        tap("skip_to_next");
        tap("skip_to_previous");

        List<Integer> keys = new ArrayList<>();
        for (KeyEvent event : shadowOf(app().getSystemService(AudioManager.class)).getDispatchedMediaKeyEvents())
            if (event.getAction() == KeyEvent.ACTION_UP)
                keys.add(event.getKeyCode());
        assertEquals(List.of(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_PREVIOUS), keys);
    }

    @Test
    public void torchTogglesTheCameraTorch() {
        ShadowCameraManager camera = shadowOf(app().getSystemService(CameraManager.class));
        camera.addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());

        tap("torch");

        assertTrue(camera.getTorchMode("0"));
    }

    @Test
    public void autoRotateAndRingerModeChangeWithTheirGrantsElseOpenTheirSettings() {
        Settings.System.putInt(app().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        writeSettings(android.app.AppOpsManager.MODE_ERRORED);
        tap("auto_rotate");
        tap("toggle_ringer_mode");
        assertEquals(List.of(Settings.ACTION_MANAGE_WRITE_SETTINGS, Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS), startedActivities());

        writeSettings(android.app.AppOpsManager.MODE_ALLOWED);
        shadowOf(app().getSystemService(android.app.NotificationManager.class)).setNotificationPolicyAccessGranted(true);
        AudioManager audio = app().getSystemService(AudioManager.class);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        tap("auto_rotate");
        List<Integer> modes = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            tap("toggle_ringer_mode");
            modes.add(audio.getRingerMode());
        }

        assertEquals(1, Settings.System.getInt(app().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, -1));
        assertEquals(List.of(AudioManager.RINGER_MODE_VIBRATE, AudioManager.RINGER_MODE_SILENT, AudioManager.RINGER_MODE_NORMAL), modes);
    }

    private static void writeSettings(int mode) {
        shadowOf(app().getSystemService(android.app.AppOpsManager.class)).setMode(android.app.AppOpsManager.OP_WRITE_SETTINGS,
                app().getApplicationInfo().uid, app().getPackageName(), mode);
    }

    @Test
    public void searchAppShortcutAndIconTouchPanelOpen() {
        Intent shortcut = new Intent(Intent.ACTION_VIEW).setClassName("com.example.notes", "com.example.notes.Note");
        prefs().edit().putString("key_gesture_single_tap:app", app().getPackageName())
                .putString("key_gesture_single_tap:app_shortcut:uri", shortcut.toUri(0)).commit();

        tap("search");
        tap("app");
        tap("app_shortcut");
        tap("icon_touch_panel");

        assertEquals(List.of(Intent.ACTION_WEB_SEARCH, MainActivity.class.getName(), "com.example.notes.Note", IconTouchPanelActivity.class.getName()), startedActivities());
    }

    @Test
    public void appWithoutLaunchIntentAndMalformedShortcutOpenNothing() {
        prefs().edit().putString("key_gesture_single_tap:app", "com.example.uninstalled")
                .putString("key_gesture_single_tap:app_shortcut:uri", "#Intent;component=broken").commit();

        tap("app");
        tap("app_shortcut");

        assertEquals(List.of(), startedActivities());
    }

    private static List<String> awaitSuLog(int lines) throws Exception {
        for (int i = 0; i < 250; i++) {
            if (SU_LOG.exists()) {
                List<String> logged = Files.readAllLines(SU_LOG.toPath(), StandardCharsets.UTF_8);
                if (logged.size() >= lines)
                    return logged;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("su got fewer than " + lines + " lines");
    }

    @Test
    public void rootActionsWriteToOneSuShellThatTheServiceCloses() throws Exception {
        String[] keys = {"sleep", "screenshot", "assistant", "headsethook"};
        for (int i = 0; i < keys.length; i++) {
            tap(keys[i]);
            awaitSuLog(i + 1);
        }
        tap("scroll_down");
        tap("scroll_up");
        List<String> logged = awaitSuLog(6);
        Process shell = service.shellProcess;
        controller.destroy();

        assertEquals(List.of("input keyevent 26", "input keyevent 120", "input keyevent 219", "input keyevent 79"), logged.subList(0, 4));
        assertTrue(logged.get(4).startsWith("input touchscreen swipe "));
        assertTrue(shell.waitFor(5, java.util.concurrent.TimeUnit.SECONDS));
        assertEquals(null, service.shellProcess);
    }

    @Test
    public void rootShellThatExitedIsStartedAgainByALaterAction() throws Exception {
        tap("sleep");
        awaitSuLog(1);
        service.shellProcess.destroy();
        service.shellProcess.waitFor();

        tap("screenshot");
        Thread.sleep(200);
        tap("assistant");

        assertEquals(2, awaitSuLog(2).size());
    }

    @Test
    public void choosingSleepInAnActionListRunsTheRootCheckOnce() throws Exception {
        Host.enrolFinger();
        MainActivity activity = launchMain(new Intent(), controller);
        PreferenceFragment main = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.fragment_container);
        main.findPreference("key_gesture_double_tap").performClick(main.getPreferenceScreen());
        idle();
        PreferenceFragment actions = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.fragment_container);

        actions.findPreference("sleep").performClick(actions.getPreferenceScreen());
        idle();

        assertEquals(List.of("su -c id"), awaitSuLog(1));
        Thread.sleep(200);
        assertEquals(1, Files.readAllLines(SU_LOG.toPath()).size());
    }
}
