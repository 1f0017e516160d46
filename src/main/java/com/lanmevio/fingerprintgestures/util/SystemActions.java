/*
 * Static helpers for the actions a fingerprint gesture can trigger, each taking its own route into
 * the system. Some start MyAccessibilityService with a "gesture_action" extra, and fall back to
 * MainActivity with a dialog flag when it isn't connected. Key presses and swipes are written as
 * input commands to a root shell kept on the FingerprintService, from background threads, under a
 * class-wide lock. The rest call platform managers directly or reflect on StatusBarManager.
 * Actions that need a permission the app lacks open the matching settings screen instead.
 */
package com.lanmevio.fingerprintgestures.util;

import android.accessibilityservice.AccessibilityService;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.KeyEvent;

import com.lanmevio.fingerprintgestures.FingerprintService;
import com.lanmevio.fingerprintgestures.MyAccessibilityService;
import com.lanmevio.fingerprintgestures.ui.MainActivity;

import java.io.DataOutputStream;
import java.lang.reflect.Method;

public class SystemActions {

    /**
     * Requests the recents screen through the accessibility route in sendGesture.
     */
    public static void triggerGesture(Context context) {
        sendGesture(context, AccessibilityService.GLOBAL_ACTION_RECENTS);
    }

    public static void sendMediaKey(Context c, int key) {
        AudioManager amanager = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
        dispatchMediaKey(key, amanager);
    }

    /**
     * Both events share one uptime timestamp, and changeAction copies the down event with only the
     * action changed, so the pair arrives as one instant press with repeat count 0.
     */
    private static void dispatchMediaKey(int key, AudioManager aManager) {
        long eventtime = SystemClock.uptimeMillis();

        KeyEvent downEvent = new KeyEvent(eventtime, eventtime, KeyEvent.ACTION_DOWN, key, 0);
        KeyEvent upEvent = KeyEvent.changeAction(downEvent, KeyEvent.ACTION_UP);

        aManager.dispatchMediaKeyEvent(downEvent);
        aManager.dispatchMediaKeyEvent(upEvent);
    }

    public static void sendGesture(Context context, int gesture) {
        // The action reaches the service in the intent handed to its start command. When the
        // service isn't connected, MainActivity is asked to show the accessibility dialog instead,
        // and the requested gesture is not sent later.
        if (MyAccessibilityService.connected) {
            Intent intent = new Intent(context, MyAccessibilityService.class);
            intent.putExtra("gesture_action", gesture);
            context.startService(intent);
        } else
            context.startActivity(new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("showAccessibilityDialog", true));
    }

    /**
     * The current state comes from the "is_torch_on" preference, not from the camera. Each call
     * registers a fresh callback on the service in place of the last one. If there is no camera,
     * indexing the id list throws, and the catch absorbs it.
     */
    public static void toggleTorch(FingerprintService service) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                boolean isTorchOn = service.preferences.getBoolean("is_torch_on", false);
                CameraManager manager = (CameraManager) service.getSystemService(Context.CAMERA_SERVICE);
                if (service.torchCallback != null)
                    manager.unregisterTorchCallback(service.torchCallback);
                service.torchCallback = service.createTorchCallback();
                manager.registerTorchCallback(service.torchCallback, null);
                // The first camera id is switched to the opposite of the stored flag: with
                // is_torch_on true, setTorchMode(id, false) is requested.
                manager.setTorchMode(manager.getCameraIdList()[0], !isTorchOn);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each press gets a new thread so the shell write never blocks the caller. The lock on
     * runShellCommand stops two commands from interleaving, but doesn't fix which thread writes
     * first.
     */
    private static void sendKeyEvent(final FingerprintService service, final int keyCode) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                runShellCommand(service, String.format("input keyevent %s", keyCode));
            }
        });
        thread.start();
    }

    public static void swipe(FingerprintService service, boolean inverted) {
        DisplayMetrics metrics = service.getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;
        // For a 1080x1920 screen: x = 540, startY = 1536 (80%) and endY = 384 (20%). A normal
        // swipe goes up the middle from 1536 to 384 over 800 ms, and inverted goes down from 384
        // to 1536.
        final int x = screenWidth / 2;
        final int startY = (int) (screenHeight * .8);
        final int endY = (int) (screenHeight * .2);
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                runShellCommand(service, String.format("input touchscreen swipe %d %d %d %d %d", x,
                        inverted ? endY : startY, x,
                        inverted ? startY : endY, 800));
            }
        };
        Thread thread = new Thread(runnable);
        thread.start();
    }

    /**
     * Starts one su process per service and reuses it while both fields are set. Each command is
     * newline-terminated and flushed, so the shell receives it at once. A failure is printed and
     * drops the shell, so that one that has exited is started again by the next command.
     */
    private static synchronized void runShellCommand(FingerprintService service, String command) {
        try {
            if (service.shellProcess == null || service.shellWriter == null) {
                service.shellProcess = Runtime.getRuntime().exec("su");
                service.shellWriter = new DataOutputStream(service.shellProcess.getOutputStream());
            }

            service.shellWriter.writeBytes(command + "\n");
            service.shellWriter.flush();
        } catch (Exception e) {
            e.printStackTrace();
            service.shellProcess = null;
            service.shellWriter = null;
        }
    }

    public static void expandNotifications(Context context) {
        try {
            // Gets the status bar service by its raw name and finds the method by reflection on
            // android.app.StatusBarManager. A missing class or method, or a failure inside the
            // call, is only printed.
            Object statusBarService = context.getSystemService("statusbar");
            Class<?> statusBarManager = Class.forName("android.app.StatusBarManager");

            Method expand = statusBarManager.getMethod("expandNotificationsPanel");
            expand.invoke(statusBarService);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void collapseNotifications(Context context) {
        try {
            // Same reflection path as expandNotifications, calling collapsePanels.
            Object statusBarService = context.getSystemService("statusbar");
            Class<?> statusBarManager = Class.forName("android.app.StatusBarManager");

            Method collapse = statusBarManager.getMethod("collapsePanels");
            collapse.invoke(statusBarService);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void expandSettings(Context context) {
        try {
            // Same reflection path as expandNotifications, calling expandSettingsPanel to open
            // quick settings.
            Object statusBarService = context.getSystemService("statusbar");
            Class<?> statusBarManager = Class.forName("android.app.StatusBarManager");

            Method expand = statusBarManager.getMethod("expandSettingsPanel");
            expand.invoke(statusBarService);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void triggerGestureDelayed(final Context context) {
        // Only above Nougat, which means API 25 and later, this sends two recents actions 300 ms
        // apart; on older versions it does nothing. new Handler() binds to the calling thread's
        // Looper, so the caller must be on a thread that has one.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
            triggerGesture(context);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    triggerGesture(context);
                }
            }, 300);
        }
    }

    /**
     * Each of the four press helpers sends one keycode through sendKeyEvent, so each one depends
     * on the root shell.
     */
    public static void pressHeadsetHook(FingerprintService service) {
        sendKeyEvent(service, KeyEvent.KEYCODE_HEADSETHOOK);
    }

    public static void pressAssist(FingerprintService service) {
        sendKeyEvent(service, KeyEvent.KEYCODE_ASSIST);
    }

    public static void pressPower(FingerprintService service) {
        sendKeyEvent(service, KeyEvent.KEYCODE_POWER);
    }

    public static void pressSysRq(FingerprintService service) {
        sendKeyEvent(service, KeyEvent.KEYCODE_SYSRQ);
    }

    public static void cycleRingerMode(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        NotificationManager nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // From Android N on, changing the ringer mode here is gated on notification policy access.
        // Without it, the settings screen is opened and the mode stays as it was.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !nManager.isNotificationPolicyAccessGranted()) {
            Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {
            // Cycles normal to vibrate, vibrate to silent, and silent to normal. Any other
            // returned value leaves the mode unchanged.
            switch (audioManager.getRingerMode()) {
                case AudioManager.RINGER_MODE_NORMAL:
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                    break;
                case AudioManager.RINGER_MODE_SILENT:
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                    break;
                case AudioManager.RINGER_MODE_VIBRATE:
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                    break;
            }
        }
    }

    public static void closeSystemDialogs(Context context) {
        context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    public static void toggleAutoRotate(Context context) {
        // Below API 23 nothing happens. Without write-settings permission, the app's own page of
        // the manage-write-settings screen opens instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(context)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + context.getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } else {
                ContentResolver cResolver = context.getContentResolver();
                int isAutoRotateOn;
                try {
                    isAutoRotateOn = Settings.System.getInt(cResolver, Settings.System.ACCELEROMETER_ROTATION);
                    // Flips the value: 0 becomes 1 and any nonzero value becomes 0. If the setting
                    // doesn't exist, the method returns without writing anything.
                    isAutoRotateOn = isAutoRotateOn == 0 ? 1 : 0;
                } catch (Settings.SettingNotFoundException e) {
                    e.printStackTrace();
                    return;
                }
                Settings.System.putInt(cResolver, Settings.System.ACCELEROMETER_ROTATION, isAutoRotateOn);
            }
        }
    }

    public static void openWebSearch(Context context) {
        try {
            // A failure to start, such as no activity handling web search, is printed rather than
            // thrown.
            context.startActivity(new Intent(Intent.ACTION_WEB_SEARCH).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
