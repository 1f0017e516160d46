/*
 * Drives the main settings screen loaded from R.xml.preferences_main. Three gesture entries show
 * the title of the action stored under their key, and tapping one of them or the profiles entry
 * hands off to MainActivity. While resumed, the fragment listens to the preference manager's
 * shared preferences. Turning the enable switch on launches the fingerprint activity and turning
 * it off stops FingerprintService. Gesture changes refresh the summaries, and every change is
 * passed to MainActivity.onSettingChanged, all only when the arguments report fingerprint support.
 */
package com.lanmevio.fingerprintgestures.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.support.v7.app.AlertDialog;
import android.widget.ArrayAdapter;

import com.lanmevio.fingerprintgestures.AppEntry;
import com.lanmevio.fingerprintgestures.FingerprintService;
import com.lanmevio.fingerprintgestures.GestureSetting2;
import com.lanmevio.fingerprintgestures.GestureHeader;
import com.lanmevio.fingerprintgestures.R;
import com.lanmevio.fingerprintgestures.util.FingerprintApiDetector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MainPreferenceFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

    /**
     * Read from the "fingerprintSupported" argument, and false when absent. When false, the enable
     * switch is disabled and shared-preference changes are ignored.
     */
    private boolean fingerprintSupported;
    private Activity activity;
    /**
     * The three gesture entries. Each entry's key is also the shared-preference key that holds
     * that gesture's action key.
     */
    private Preference singleTapPreference, doubleTapPreference, fastTapPreference;



    /**
     * Builds parallel key and title lists from the default settings, skipping headers, then maps
     * each gesture's stored action key to its title. A missing value (null) or a key not among the
     * options gives -1 and the "none" string. Example: if "app" is the third non-header setting, a
     * stored "app" gives index 2 and the third title.
     */
    private void updateSummaries() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        ArrayList<GestureSetting2> defaultGestureSettings = GestureSetting2.getDefaultSettings(activity);
        ArrayList<String> optionKeys = new ArrayList<>();
        ArrayList<String> optionTitles = new ArrayList<>();

        for (GestureSetting2 defaultGestureSetting : defaultGestureSettings) {
            if (!(defaultGestureSetting instanceof GestureHeader)) {
                optionKeys.add(defaultGestureSetting.getKey());
                optionTitles.add(defaultGestureSetting.getDisplayName());
            }
        }

        int singleTapPosition = optionKeys.indexOf(sharedPreferences.getString(singleTapPreference.getKey(), null));
        int doubleTapPosition = optionKeys.indexOf(sharedPreferences.getString(doubleTapPreference.getKey(), null));
        int fastTapPosition = optionKeys.indexOf(sharedPreferences.getString(fastTapPreference.getKey(), null));
        singleTapPreference.setSummary(singleTapPosition == -1 ? getString(R.string.none) : optionTitles.get(singleTapPosition));
        doubleTapPreference.setSummary(doubleTapPosition == -1 ? getString(R.string.none) : optionTitles.get(doubleTapPosition));
        fastTapPreference.setSummary(fastTapPosition == -1 ? getString(R.string.none) : optionTitles.get(fastTapPosition));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();


        Bundle bundle = getArguments();
        fingerprintSupported = bundle.getBoolean("fingerprintSupported", false);
        // Preferences must be loaded from XML before any findPreference call below.
        addPreferencesFromResource(R.xml.preferences_main);
        findPreference("key_enable_fingerprint_gestures").setTitle(getString(R.string.enable_s, getString(R.string.fingerprint_gestures)));

        // Any value this writes is stored before onResume registers the shared-preference
        // listener, so it doesn't reach onSharedPreferenceChanged.
        if (!fingerprintSupported) {
            SwitchPreference switchPreference = (SwitchPreference) findPreference("key_enable_fingerprint_gestures");
            switchPreference.setEnabled(false);
            switchPreference.setChecked(false);
        }

        singleTapPreference = findPreference("key_gesture_single_tap");
        doubleTapPreference = findPreference("key_gesture_double_tap");
        fastTapPreference = findPreference("key_gesture_fast_tap");
        // Clicks on the gesture and profiles entries go to onPreferenceClick; the about entry
        // opens AboutActivity directly.
        singleTapPreference.setOnPreferenceClickListener(this);
        doubleTapPreference.setOnPreferenceClickListener(this);
        fastTapPreference.setOnPreferenceClickListener(this);
        findPreference("key_profiles").setOnPreferenceClickListener(this);
        findPreference("key_about").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                startActivity(new Intent(activity, AboutActivity.class));
                return true;
            }
        });
        findPreference("key_allow_only_registered_fingerprints").setSummary(getString(R.string.only_works_for_single_tap, getString(R.string.single_tap)));
        findPreference("key_fingerprint_demo_mode").setSummary(getString(R.string.fingerprint_gestures_demo_mode_summary) + " " + getString(R.string.message_after_tap_swipe_etc) + " " + getString(R.string.then_set_actions_like_this) + " " + getString(R.string.not_all_devices_support_all_gestures));
        updateSummaries();
    }

    /**
     * Paired with onResume, so the listener receives changes only while the fragment is resumed.
     */
    @Override
    public void onPause() {
        super.onPause();
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * For a gesture entry whose new value is "app", rejects the change and shows an app picker
     * instead. Picking an app stores "app" under the gesture key and the package under key +
     * ":app". Any other change is accepted unchanged.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, final Object newValue) {
        final String key = preference.getKey();

        boolean apply = true;
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);

        switch (key) {
            case "key_gesture_single_tap":
            case "key_gesture_double_tap":
            case "key_gesture_fast_tap":
                if (String.valueOf(newValue).equals("app")) {
                    final PackageManager packageManager = activity.getPackageManager();

                    final ProgressDialog progressDialog = new ProgressDialog(activity, R.style.AppDialog);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setIndeterminate(true);
                    progressDialog.setTitle(R.string.app);
                    progressDialog.setMessage(getString(R.string.loading));
                    progressDialog.show();

                    // Packages are listed on a background thread, keeping only those with a launch
                    // intent and sorting them by label ignoring case. The list dialog is shown
                    // back on the UI thread, and only when isDetached() is false.
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            List<PackageInfo> packageList = packageManager.getInstalledPackages(0);
                            final ArrayList<AppEntry> entries = new ArrayList<>(packageList.size());

                            for (PackageInfo packageInfo : packageList) {
                                if (packageManager.getLaunchIntentForPackage(packageInfo.packageName) != null) {
                                    entries.add(new AppEntry(String.valueOf(packageInfo.applicationInfo.loadLabel(packageManager)), packageInfo.packageName));
                                }
                            }

                            Collections.sort(entries, new Comparator<AppEntry>() {
                                @Override
                                public int compare(AppEntry a1, AppEntry a2) {
                                    return a1.getName().compareToIgnoreCase(a2.getName());
                                }
                            });

                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    if (!isDetached()) {
                                        final ArrayAdapter<AppEntry> arrayAdapter = new ArrayAdapter<AppEntry>(activity, android.R.layout.simple_list_item_single_choice, entries);

                                        progressDialog.dismiss();
                                        new AlertDialog.Builder(activity, R.style.AppDialog).
                                                setTitle(R.string.app).
                                                setSingleChoiceItems(arrayAdapter, -1, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        dialogInterface.dismiss();
                                                        String packageName = entries.get(i).getAction();

                                                        SharedPreferences.Editor editor = sharedPreferences.edit();
                                                        // Written straight to shared preferences; while the
                                                        // fragment is resumed, this reaches
                                                        // onSharedPreferenceChanged.
                                                        editor.putString(key, "app");
                                                        editor.putString(key + ":app", packageName);
                                                        editor.apply();
                                                    }
                                                }).
                                                setNegativeButton(R.string.cancel, null).
                                                show();
                                    }
                                }
                            });
                        }
                    });

                    thread.start();
                    // Returning false stops the preference from storing "app" itself before a
                    // package is chosen, so cancelling the dialog leaves the old value.
                    apply = false;
                }
                break;
        }

        return apply;
    }

    /**
     * The host must be a MainActivity. The tapped preference is passed on so it can open that
     * gesture's action list or the profiles screen. Always returns true, marking the click as
     * handled.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        switch (preference.getKey()) {
            case "key_gesture_single_tap":
            case "key_gesture_double_tap":
            case "key_gesture_fast_tap":
                ((MainActivity) activity).showGestureActions(preference);
                break;
            case "key_profiles":
                ((MainActivity) activity).showProfiles(preference);
                break;
        }

        return true;
    }

    /**
     * Summaries are refreshed here because changes made while paused reached no listener.
     */
    @Override
    public void onResume() {
        super.onResume();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        updateSummaries();
    }

    /**
     * Ignored entirely when fingerprints aren't supported. Otherwise the enable switch starts or
     * stops fingerprint handling, gesture keys refresh the summaries, and every key, unrelated
     * ones included, is forwarded to MainActivity.
     */
    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, String key) {
        if (fingerprintSupported) {
            switch (key) {
                case "key_enable_fingerprint_gestures":
                    if (sharedPreferences.getBoolean("key_enable_fingerprint_gestures", false)) {
                        FingerprintService.launchFingerprintActivity(activity, FingerprintApiDetector.getFingerprintApi(activity));
                    } else {
                        activity.stopService(new Intent(activity, FingerprintService.class));
                    }
                    break;
                case "key_gesture_single_tap":
                case "key_gesture_double_tap":
                case "key_gesture_fast_tap":
                    updateSummaries();
                    break;
            }

            ((MainActivity) activity).onSettingChanged(key);
        }
    }

}
