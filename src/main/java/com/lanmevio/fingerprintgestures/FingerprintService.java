/*
 * Runs a foreground service that keeps a fingerprint sensor session open and turns sensor
 * callbacks into taps that trigger user-chosen actions. The session uses FingerprintManager when
 * fingerprintApi is 1 and the Spass SDK when it is 2. Callbacks feed handleTap, which tells
 * single, fast and double taps apart, and performGesture then looks up the configured action and
 * dispatches it through SystemActions. A recognised touch ends the session, so the service is
 * restarted through StartFingerprintActivity or startService. onStartCommand then opens a new
 * session, closes that activity and replays any deferred pendingAction 500 ms later. Receivers for
 * screen off, unlock and close-system-dialogs cancel the session, restart it, or suppress actions
 * after a home press.
 */
package com.lanmevio.fingerprintgestures;

import android.accessibilityservice.AccessibilityService;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.camera2.CameraManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.samsung.android.sdk.pass.Spass;
import com.samsung.android.sdk.pass.SpassFingerprint;
import com.lanmevio.fingerprintgestures.util.SystemActions;
import com.lanmevio.fingerprintgestures.ui.IconTouchPanelActivity;
import com.lanmevio.fingerprintgestures.ui.MainActivity;

import java.io.DataOutputStream;
import java.net.URISyntaxException;

public class FingerprintService extends Service {

    /**
     * Never assigned in this class; onDestroy writes "exit" to the writer and destroys the process
     * when they are set.
     */
    public Process shellProcess;
    public DataOutputStream shellWriter;
    private static final String TAG = FingerprintService.class.getName();
    /**
     * Keeps registerReceivers and unregisterReceivers to one call each, so unregisterReceivers
     * stops the service only once and is a no-op when called again from onDestroy.
     */
    private boolean receiversRegistered = false;
    public SharedPreferences preferences;
    public CameraManager.TorchCallback torchCallback;
    /**
     * 1 selects FingerprintManager and 2 selects Spass; 0 (or a missing extra) makes
     * onStartCommand stop the service.
     */
    private int fingerprintApi;
    /**
     * identifying is true while a sensor session is open, and onStartCommand starts no new one
     * while it is set; errorState chooses the notification text.
     */
    private boolean identifying = false, errorState = false;
    /**
     * Set while a toggle action has opened the notifications or quick settings panel, so the next
     * toggle closes it.
     */
    private boolean panelExpanded = false;
    /**
     * Cancelled by screen off or unregisterReceivers; a cancelled signal stays cancelled, so
     * onStartCommand replaces it before the next session.
     */
    private CancellationSignal cancelSignal = new CancellationSignal();
    /**
     * lastTapTime and homePressTime are System.currentTimeMillis values; doubleTapDelay is the
     * double-tap window in ms, read from a string preference with a default of 1000.
     */
    private long lastTapTime, homePressTime, doubleTapDelay;
    /**
     * Counts taps within one double-tap window; handleTap keeps it at 1 or 2.
     */
    private int tapCount;
    /**
     * Typed as Object and cast to FingerprintManager.AuthenticationCallback only inside the SDK >=
     * M branch of onStartCommand.
     */
    private Object authCallback;
    private SpassFingerprint spassFingerprint;
    /**
     * Returned from onBind, so bound clients can send preference-change messages to
     * MessageHandler.
     */
    final Messenger messenger;

    /**
     * started and startTime time each Spass touch for fast-tap detection. completed and
     * restartPending let onCompleted and onFinished arrive in either order: whichever comes second
     * restarts the service. If onFinished comes first, restartPending waits for onCompleted; if
     * onCompleted comes first, completed makes onFinished restart.
     */
    SpassFingerprint.IdentifyListener identifyListener = new SpassFingerprint.IdentifyListener() {
        private boolean started = false;
        private boolean completed;
        private boolean restartPending;
        private long startTime;

        @Override
        public void onCompleted() {
            Log.i(TAG, "SpassFingerprint: onCompleted");
            completed = true;
            if (restartPending) {
                startService(new Intent(FingerprintService.this, FingerprintService.class).putExtra("fingerprintSDK", fingerprintApi));
                restartPending = false;
                completed = false;
            }
            identifying = false;
        }

        @Override
        public void onFinished(int eventStatus) {
            Log.i(TAG, "SpassFingerprint: onFinished: " + eventStatus);
            started = false;
            // Statuses 0 and 16 give a single tap, and 12 gives a fast tap; 4 sets the error
            // state. All four ask for a restart. Statuses 7, 8 and 51 set the error state with no
            // restart, so the session stays closed until the notification's retry action. Any
            // other status does nothing.
            switch (eventStatus) {
                case 0:
                    restartPending = true;
                    handleTap(false, false);
                    break;
                case 4:
                    restartPending = true;
                    setErrorState(true);
                    break;
                case 7:
                case 8:
                case 51:
                    setErrorState(true);
                    break;
                case 12:
                    handleTap(true, false);
                    restartPending = true;
                    break;
                case 16:
                    restartPending = true;
                    // With this preference set, status 16 produces no tap, but the restart still
                    // happens.
                    if (!preferences.getBoolean("key_allow_only_registered_fingerprints", false))
                        handleTap(false, false);
                    break;
            }
            if (completed) {
                completed = false;
                if (restartPending) {
                    startService(new Intent(FingerprintService.this, FingerprintService.class).putExtra("fingerprintSDK", fingerprintApi));
                    restartPending = false;
                }
            }
        }

        @Override
        public void onReady() {
            Log.i(TAG, "SpassFingerprint: onReady");
            if (started) {
                started = false;
                long time = System.currentTimeMillis() - startTime;
                if (time < 750)
                    handleTap(true, false);
                startTime = 0;
            }
        }

        @Override
        public void onStarted() {
            Log.i(TAG, "SpassFingerprint: onStarted");
            startTime = System.currentTimeMillis();
            started = true;
        }
    };
    private Handler handler = new Handler();

    private BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ends the current session; clearing identifying lets the next onStartCommand open a
            // fresh one.
            cancelSignal.cancel();
            identifying = false;
        }
    };

    private BroadcastReceiver userPresentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            // After unlock, waits 400 ms and then restarts the session through the launcher
            // activity, with the API the service already uses.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    launchFingerprintActivity(context, fingerprintApi);
                }
            }, 400);
        }
    };

    private void showToast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Starts the session only when gestures are enabled. It goes through StartFingerprintActivity,
     * which starts this service with the same "fingerprintSDK" extra. It is static so it can be
     * called with any Context.
     */
    public static void launchFingerprintActivity(Context context, int fingerprintApi) {
        Log.i(TAG, "Starting FingerprintService");
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_enable_fingerprint_gestures", false)) {
            Intent i = new Intent(context, StartFingerprintActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            i.putExtra("fingerprintSDK", fingerprintApi);
            context.startActivity(i);
        }
    }

    /**
     * A null action or an unknown action string does nothing. In delayed mode, back, recent_apps,
     * toggle_split_screen and switch_to_last_app are only stored in pendingAction. onStartCommand
     * replays them with delayed false and a null key 500 ms after the restart. All other actions
     * run at once even when delayed.
     */
    private void performGesture(String key, String action, boolean delayed) {
        if (action != null) {
            // Drops the first action within 5 s of a home press and resets homePressTime, so later
            // actions run. For example, home at t and a tap at t+3000 is ignored, but a second tap
            // at t+3500 runs.
            if ((System.currentTimeMillis() - homePressTime) < 5000) {
                Log.i(TAG, "Ignoring fingerprint action because home button was pressed.");
                homePressTime = 0;
            } else {
                String app;
                Intent intent;
                switch (action) {
                    case "sleep":
                        SystemActions.pressPower(this);
                        break;
                    case "back":
                        if (delayed)
                            pendingAction = action;
                        else
                            SystemActions.sendGesture(this, AccessibilityService.GLOBAL_ACTION_BACK);
                        break;
                    case "home":
                        SystemActions.sendGesture(this, AccessibilityService.GLOBAL_ACTION_HOME);
                        break;
                    case "recent_apps":
                        if (delayed)
                            pendingAction = action;
                        else
                            SystemActions.triggerGesture(this);
                        break;
                    case "app":
                        // The package name lives under "<key>:app", so a null key does nothing.
                        // Any failure while resolving or starting the app is logged, and the
                        // action is dropped.
                        if (key != null) {
                            app = preferences.getString(key + ":app", null);
                            if (app != null)
                                try {
                                    intent = getPackageManager().getLaunchIntentForPackage(app);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                        }
                        break;
                    case "app_shortcut":
                        if (key != null) {
                            // The shortcut is stored as an Intent URI under
                            // "<key>:app_shortcut:uri". A parse failure leaves intent null, so
                            // nothing is launched.
                            app = preferences.getString(key + ":app_shortcut:uri", null);
                            intent = null;
                            if (app != null) {
                                try {
                                    intent = Intent.parseUri(app, 0);
                                } catch (URISyntaxException e) {
                                    e.printStackTrace();
                                }
                                if (intent != null)
                                    try {
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(intent);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                            }
                        }
                        break;
                    case "auto_rotate":
                        SystemActions.toggleAutoRotate(this);
                        break;
                    case "torch":
                        SystemActions.toggleTorch(this);
                        break;
                    case "toggle_ringer_mode":
                        SystemActions.cycleRingerMode(this);
                        break;
                    case "play_pause":
                        SystemActions.sendMediaKey(this, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
                        break;
                    case "skip_to_next":
                        SystemActions.sendMediaKey(this, KeyEvent.KEYCODE_MEDIA_NEXT);
                        break;
                    case "skip_to_previous":
                        SystemActions.sendMediaKey(this, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
                        break;
                    case "scroll_down":
                        SystemActions.swipe(this, false);
                        break;
                    case "scroll_up":
                        SystemActions.swipe(this, true);
                        break;
                    case "power_button_menu":
                        SystemActions.sendGesture(this, AccessibilityService.GLOBAL_ACTION_POWER_DIALOG);
                        break;
                    case "toggle_split_screen":
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            if (delayed)
                                pendingAction = action;
                            else
                                SystemActions.sendGesture(this, AccessibilityService.GLOBAL_ACTION_TOGGLE_SPLIT_SCREEN);
                        }
                        break;
                    case "open_notifications_panel":
                        SystemActions.sendGesture(this, AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS);
                        break;
                    case "toggle_notifications_panel":
                        // The assignment flips panelExpanded and tests the new value: the first
                        // toggle expands and the next collapses. Both toggle actions share the
                        // flag, so toggle notifications followed by toggle quick settings
                        // collapses the panel.
                        if (panelExpanded = !panelExpanded)
                            SystemActions.expandNotifications(this);
                        else
                            SystemActions.collapseNotifications(this);
                        break;
                    case "open_quick_settings":
                        SystemActions.sendGesture(this, AccessibilityService.GLOBAL_ACTION_QUICK_SETTINGS);
                        break;
                    case "toggle_quick_settings":
                        if (panelExpanded = !panelExpanded)
                            SystemActions.expandSettings(this);
                        else
                            SystemActions.collapseNotifications(this);
                        break;
                    case "screenshot":
                        SystemActions.pressSysRq(this);
                        break;
                    case "icon_touch_panel":
                        startActivity(new Intent(this, IconTouchPanelActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
                        break;
                    case "search":
                        SystemActions.openWebSearch(this);
                        break;
                    case "assistant":
                        SystemActions.pressAssist(this);
                        break;
                    case "switch_to_last_app":
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            if (delayed)
                                pendingAction = action;
                            else
                                SystemActions.triggerGestureDelayed(this);
                        }
                        break;
                    case "headsethook":
                        SystemActions.pressHeadsetHook(this);
                        break;
                    case "none":
                        break;
                }
            }
        }
    }

    /**
     * Reposts the foreground notification on every call so its text follows the new state.
     */
    private void setErrorState(boolean errorState) {
        this.errorState = errorState;
        showForegroundNotification();
    }

    /**
     * Double-tap detection runs only when a double-tap action is set or demo mode is on; otherwise
     * the tap acts at once with no wait. Example with doubleTapDelay 1000: a tap at 0 makes
     * tapCount 1 and posts a check for 1000. A tap at 400 makes tapCount 2 and fires the double
     * tap now, and the check at 1000 then sees a newer lastTapTime and does nothing. A tap at 600
     * would push the count to 3, reset it to 1 and start a new window.
     */
    private void handleTap(boolean fast, boolean delayed) {
        boolean containsDoubleTap = !preferences.getString("key_gesture_double_tap", "none")
                .equals("none");
        /*
         * Debug mode shows the action using a Toast instead of performing the
         * gesture.
         */
        final boolean debugMode = preferences.getBoolean("key_fingerprint_demo_mode", false);

        if (debugMode || containsDoubleTap) {
            long now = System.currentTimeMillis();
            long diff = now - lastTapTime;
            tapCount += 1;
            if (tapCount > 2 || diff > doubleTapDelay)
                tapCount = 1;
            lastTapTime = now;
            if (tapCount == 1) {
                final long tapTime = lastTapTime;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Only the last tap of a window acts; any later tap changed lastTapTime,
                        // so this single tap is dropped.
                        if (tapTime == lastTapTime) {
                            if (debugMode)
                                showToast(fast ? R.string.fast_tap : R.string.single_tap);
                            else {
                                String key = fast ? "key_gesture_fast_tap" : "key_gesture_single_tap";
                                performGesture(key, preferences.getString(key, "none"), delayed);
                                // The touch's own restart may have passed by now, so a stored
                                // action gets a restart of its own.
                                if (pendingAction != null)
                                    launchFingerprintActivity(FingerprintService.this, fingerprintApi);
                            }
                        }
                    }
                }, doubleTapDelay);
            } else if (tapCount == 2) {
                if (debugMode)
                    showToast(R.string.double_tap);
                else
                    performGesture("key_gesture_double_tap",
                            preferences.getString("key_gesture_double_tap", "none"),
                            delayed);
            }
        } else {
            if (debugMode)
                showToast(fast ? R.string.fast_tap : R.string.single_tap);
            else {
                String key = fast ? "key_gesture_fast_tap" : "key_gesture_single_tap";
                performGesture(key, preferences.getString(key, "none"), delayed);
            }
        }
    }

    /**
     * Set by performGesture in delayed mode and cleared by the replay runnable in onStartCommand
     * once performed.
     */
    private String pendingAction;

    /**
     * A recognised finger ends the FingerprintManager session, so its tap uses delayed mode and
     * its global actions wait for the service restart.
     */
    private void handleAuthTap(boolean fast) {
        handleTap(fast, true);
    }

    /**
     * Builds an ongoing, minimum-priority notification that opens MainActivity when tapped. In the
     * error state it adds an error subtext and, on M and later, a retry action that starts
     * StartFingerprintActivity.
     */
    private Notification buildNotification(boolean error) {
        String text = (error ? getString(R.string.retry_error) :
                getString(R.string.app_is_running, getString(R.string.fingerprint_gestures)) + " " + getString(R.string.tap_to_open));

        PendingIntent pi = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);
        Notification.Builder nb = new Notification.Builder(this)
                .setContentTitle(getString(R.string.fingerprint_gestures))
                .setContentText(text)
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_stat_fingerprint)
                .setColor(ContextCompat.getColor(this, R.color.colorAccent))
                .setPriority(Notification.PRIORITY_MIN).setContentIntent(pi);
        if (error) {
            nb.setSubText(getString(R.string.error));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PendingIntent pi2 = PendingIntent.getActivity(this, 0, new Intent(this, StartFingerprintActivity.class), 0);
                nb.addAction(new Notification.Action.Builder(null, getString(R.string.retry), pi2).build());
            }
        }
        return nb.build();
    }

    /**
     * An error sets the error state and ends the session. A failed match gives a single tap unless
     * only registered fingerprints are allowed. A help message gives a fast tap. A success gives a
     * delayed single tap and starts a new session, because the old one has ended.
     */
    private Object createAuthCallback() {

        return new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                Log.i(TAG, "onAuthenticationError: " + errString);
                setErrorState(true);
                identifying = false;
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                Log.i(TAG, "onAuthenticationFailed");
                if (!preferences.getBoolean("key_allow_only_registered_fingerprints", false))
                    handleTap(false, false);
            }

            @Override
            public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                super.onAuthenticationHelp(helpMsgId, helpString);
                Log.i(TAG, "onAuthenticationHelp: " + helpString);
                handleTap(true, false);
            }

            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                Log.i(TAG, "onAuthenticationSucceeded");
                identifying = false;
                handleAuthTap(false);
                launchFingerprintActivity(FingerprintService.this, fingerprintApi);
            }
        };
    }

    private void showForegroundNotification() {
        // Uses the same id each time, so every call replaces the one notification instead of
        // adding another.
        startForeground(1, buildNotification(errorState));
    }

    /**
     * Unlock, screen-off and close-system-dialogs broadcasts are only received after the first
     * onStartCommand.
     */
    public void registerReceivers() {
        if (!receiversRegistered) {
            registerReceiver(userPresentReceiver, new IntentFilter(Intent.ACTION_USER_PRESENT));
            registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
            registerReceiver(dialogReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            receiversRegistered = true;
        }
    }

    /**
     * Also the shutdown path: it cancels the session, removes the notification and stops the
     * service, not just the receivers.
     */
    public void unregisterReceivers() {
        if (receiversRegistered) {
            unregisterReceiver(userPresentReceiver);
            unregisterReceiver(screenOffReceiver);
            unregisterReceiver(dialogReceiver);
            cancelSignal.cancel();
            stopForeground(true);
            stopSelf();
            receiversRegistered = false;
        }
    }

    /**
     * Mirrors every torch change into the "is_torch_on" preference; the callback is not registered
     * with CameraManager in this class.
     */
    public CameraManager.TorchCallback createTorchCallback() {
        return new CameraManager.TorchCallback() {
            @Override
            public void onTorchModeChanged(String cameraId, boolean enabled) {
                super.onTorchModeChanged(cameraId, enabled);
                preferences.edit().putBoolean("is_torch_on", enabled).apply();
            }

            @Override
            public void onTorchModeUnavailable(String cameraId) {
                super.onTorchModeUnavailable(cameraId);
            }
        };
    }

    public FingerprintService() {
        messenger = new Messenger(new MessageHandler());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // The delay is stored as a string, so a value such as "abc" throws NumberFormatException
        // and falls back to 1000.
        try {
            doubleTapDelay = Long.parseLong(preferences.getString("key_double_tap_delay", "1000"));
        } catch (Exception e) {
            e.printStackTrace();
            doubleTapDelay = 1000;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs unregisterReceivers first; its flag keeps it from unregistering twice if the
        // service already shut itself down.
        unregisterReceivers();

        try {
            if (shellWriter != null) {
                shellWriter.writeBytes("exit\n");
                shellWriter.flush();
                shellWriter = null;
            }
            if (shellProcess != null) {
                shellProcess.destroy();
                shellProcess = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A close-system-dialogs broadcast with reason "homekey" records the press time;
     * performGesture then ignores the next action if it comes within 5 s.
     */
    private BroadcastReceiver dialogReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent != null ? intent.getAction() : null;
            if (action != null)
                switch (action) {
                    case Intent.ACTION_CLOSE_SYSTEM_DIALOGS:
                        final String reason = intent.getStringExtra("reason");
                        if (reason != null && reason.equals("homekey"))
                            homePressTime = System.currentTimeMillis();
                        break;
                }
        }
    };

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand");

        registerReceivers();
        if (cancelSignal.isCanceled())
            cancelSignal = new CancellationSignal();

        setErrorState(false);

        fingerprintApi = intent != null ? intent.getIntExtra("fingerprintSDK", 0) : 0;
        if (fingerprintApi == 0) {
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }

        // Skips starting a second session while one is still open; the FINISH broadcast, replay
        // and extra-driven action below still run.
        if (!identifying)
            switch (fingerprintApi) {
                case 1:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);

                        authCallback = createAuthCallback();
                        // Starts a session with no crypto object and no handler, and cancelSignal
                        // stops it.
                        fingerprintManager.authenticate(null, cancelSignal, 0, (FingerprintManager.AuthenticationCallback) authCallback, null);

                        identifying = true;
                    } else
                        setErrorState(true);
                    break;
                case 2:
                    // Any failure while setting up the SDK or starting identification sets the
                    // error state and leaves identifying false.
                    Spass spass = new Spass();
                    try {
                        spass.initialize(this);
                        spassFingerprint = new SpassFingerprint(this);

                        spassFingerprint.startIdentify(identifyListener);
                        // Ties cancelSignal to the Spass session, so screen off and
                        // unregisterReceivers stop it as they do a FingerprintManager session.
                        cancelSignal.setOnCancelListener(new CancellationSignal.OnCancelListener() {
                            @Override
                            public void onCancel() {
                                if (spassFingerprint != null) {
                                    try {
                                        spassFingerprint.cancelIdentify();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });

                        identifying = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        setErrorState(true);
                    }
                    break;
            }

        // Closes StartFingerprintActivity, which registered a receiver for this broadcast before
        // starting the service.
        sendBroadcast(new Intent("FINISH_ACTIVITY"));

        // Replays a deferred global action after the restart. This includes one stored by the
        // action extras just below, because this runnable runs 500 ms after they are handled.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (pendingAction != null) {
                    performGesture(null, pendingAction, false);
                    pendingAction = null;
                }
            }
        }, 500);

        if (intent != null) {
            // Lets a caller pass a preference key and action to run on start; delayed mode defers
            // the global actions to the runnable above.
            final String key = intent.getStringExtra("action_key");
            final String action = intent.getStringExtra("action_value");
            if (key != null && action != null)
                performGesture(key, action, true);
        }

        return START_STICKY;
    }

    /**
     * what 1 carries the changed preference name under "key" in the message data; other codes go
     * to the default Handler.
     */
    private class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            switch (msg.what) {
                case 1: // MSG_ON_PREF_CHANGED
                    String key = data.getString("key");
                    Log.i(TAG, "MSG_ON_PREF_CHANGED: " + key);
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

                    if (key != null) {
                        switch (key) {
                            case "key_gesture_single_tap":
                            case "key_gesture_double_tap":
                            case "key_gesture_fast_tap":
                                // For the sleep and scroll actions, calls
                                // RootChecker.isDeviceRooted on a new thread; its result is not
                                // used here.
                                switch (preferences.getString(key, "none")) {
                                    case "sleep":
                                    case "scroll_down":
                                    case "scroll_up":
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                RootChecker.isDeviceRooted();
                                            }
                                        }).start();
                                        break;
                                }
                                break;
                            case "key_double_tap_delay":
                                try {
                                    // Same parse and 1000 fallback as onCreate, so a new delay
                                    // applies without a restart.
                                    doubleTapDelay = Long.parseLong(preferences.getString("key_double_tap_delay", "1000"));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    doubleTapDelay = 1000;
                                }
                                break;
                            case "key_fingerprint_api":
                                int apiVersion = -1;
                                try {
                                    // An unreadable value leaves -1, which makes
                                    // StartFingerprintActivity detect the API itself.
                                    // unregisterReceivers ends the current session before the
                                    // relaunch.
                                    apiVersion = Integer.parseInt(preferences.getString(key, null));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                unregisterReceivers();
                                fingerprintApi = apiVersion;
                                launchFingerprintActivity(FingerprintService.this, apiVersion);
                                break;
                        }

                        // Every handled change restarts the session 400 ms later while gestures
                        // are enabled, so new settings take effect. Turning gestures off shuts the
                        // service down.
                        if (preferences.getBoolean("key_enable_fingerprint_gestures", false))
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    launchFingerprintActivity(FingerprintService.this, fingerprintApi);
                                }
                            }, 400);
                        else
                            unregisterReceivers();
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }
}
