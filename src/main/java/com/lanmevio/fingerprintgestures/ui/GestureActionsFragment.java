/*
 * Shows a checkbox list of actions for one gesture and saves the chosen action's key in the
 * default shared preferences, under the gesture's getAction() key. onCreate builds the list from
 * GestureSetting2.getDefaultSettings, disables the actions named in the arguments and restores the
 * saved choice through selectOption. Each later tap goes through onPreferenceChange into
 * selectOption, which leaves either one option or the none box checked and notifies the hosting
 * MainActivity. Choosing an app or an app shortcut opens a picker that loads its list on a
 * background thread. The app choice is saved from the picker dialog, but a shortcut is saved only
 * when the launched shortcut activity returns to onActivityResult.
 */
package com.lanmevio.fingerprintgestures.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.ArrayAdapter;

import com.lanmevio.fingerprintgestures.AppEntry;
import com.lanmevio.fingerprintgestures.GestureHeader;
import com.lanmevio.fingerprintgestures.GestureSetting;
import com.lanmevio.fingerprintgestures.GestureSetting2;
import com.lanmevio.fingerprintgestures.GestureSettingListener;
import com.lanmevio.fingerprintgestures.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GestureActionsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener, TitleProvider {
    /**
     * Title read from the arguments and returned by getFragmentTitle.
     */
    private String fragmentTitle;
    private Activity activity;
    /**
     * The gesture being configured. Its getAction() is the shared-preference key for the chosen
     * option and the prefix of the app and shortcut detail keys.
     */
    private GestureSetting gestureSetting;
    private GestureSettingListener listener;
    /**
     * Option keys in display order, with headers left out. An index found here is used as an index
     * into optionPreferences.
     */
    private ArrayList<String> optionKeys = new ArrayList<>();
    /**
     * Action keys from the "disabledGestureActions" argument; their boxes are disabled in
     * onCreate.
     */
    private ArrayList<String> disabledActions = new ArrayList<>();
    /**
     * Option checkboxes. The leading entries follow the order of optionKeys, and the indexOf
     * lookups rely on that.
     */
    private ArrayList<CheckBoxPreference> optionPreferences = new ArrayList<>();
    /**
     * Separate "none" box, kept outside optionPreferences. selectOption checks it whenever no
     * option ends up checked.
     */
    private CheckBoxPreference noneOption;
    private SharedPreferences sharedPreferences;


    /**
     * Shows the label AppEntry.getAppLabel gives for the package under the "app" box while that
     * box is checked, and clears the summary otherwise, which also drops the description set in
     * onCreate. An "app" option must exist: without one indexOf returns -1 and get(-1) throws.
     */
    private void updateAppSummary(String packageName) {
        int position = optionKeys.indexOf("app");
        CheckBoxPreference checkBoxPreference = optionPreferences.get(position);

        if (checkBoxPreference.isChecked()) {
            checkBoxPreference.setSummary(AppEntry.getAppLabel(activity, packageName));
        } else {
            checkBoxPreference.setSummary(null);
        }

    }

    /**
     * Makes one option the single selection and stores its key under gestureSetting.getAction().
     * boxChecked is the box's new checked state, so unchecking any box selects "none". With
     * skipPicker false, "app" and "app_shortcut" open a picker instead and are stored as
     * "none" until a target is chosen. Returns whether the tapped option was applied.
     */
    private boolean selectOption(CheckBoxPreference checkBoxPreference, boolean boxChecked, boolean skipPicker) {
        // Unchecking any box, including the none box, counts as choosing "none", so the list never
        // ends with nothing checked.
        String key = boxChecked ? checkBoxPreference.getKey() : noneOption.getKey();
        boolean apply = true;
        boolean checkedAny = false;

        // App and shortcut options are only applied once the user has picked a target
        if (!skipPicker) {
            // The pickers run asynchronously. The chosen target is saved later by the picker
            // dialog or by onActivityResult, not by this call.
            switch (key) {
                case "app":
                    apply = false;
                    showAppPicker();
                    break;
                case "app_shortcut":
                    apply = false;
                    showShortcutPicker();
                    break;
            }
        }

        // With apply false every option is unchecked. Example: tapping the unchecked "app" box
        // gives key "app" and apply false, so all options are unchecked, checkedAny stays false
        // and the none box gets checked while the picker is open.
        for (CheckBoxPreference option : optionPreferences) {
            boolean checked = apply && key.equals(option.getKey());
            option.setChecked(checked);

            if (checked) {
                checkedAny = true;
            }
        }

        // Choosing "none" is not an applied option. The method returns false, and "none" is stored
        // below either way.
        if (key.equals(noneOption.getKey())) {
            apply = false;
        }

        // This runs after the loop so the none box matches whether any option ended up checked.
        noneOption.setChecked(!checkedAny);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        String gestureAction = gestureSetting.getAction();
        // When a picker was just opened this stores "none", so the gesture does nothing until a
        // target is picked.
        editor.putString(gestureAction, apply ? key : noneOption.getKey());

        // Detail keys of other kinds are removed so a stale target doesn't outlive a change of
        // option. ":app" is kept while the key is "app", which also covers an open app picker.
        if (!key.equals("app")) {
            editor.remove(gestureAction + ":app");
        }

        if (!key.equals("app_shortcut")) {
            editor.remove(gestureAction + ":app_shortcut:icon_resource:package");
            editor.remove(gestureAction + ":app_shortcut:icon_resource:resource");
        }

        editor.apply();
        // The host is notified after the editor is applied. The summaries are then refreshed from
        // the stored detail values, so a restored app or shortcut shows its target.
        listener.onGestureSelected(gestureSetting);
        updateAppSummary(sharedPreferences.getString(gestureAction + ":app", null));
        updateShortcutSummary(sharedPreferences.getString(gestureAction + ":app_shortcut:name", null));

        // The return value goes back through onPreferenceChange. False tells the preference
        // framework not to apply the tap's own checked state, because the boxes were already set
        // above.
        return apply;
    }

    /**
     * Lists installed packages that have a launch intent in a single-choice dialog, sorted by
     * label ignoring case. The spinner can't be cancelled while the list loads.
     */
    private void showAppPicker() {
        final PackageManager packageManager = activity.getPackageManager();

        final ProgressDialog progressDialog = new ProgressDialog(activity, R.style.AppDialog);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setTitle(R.string.app);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Labels for every installed package are loaded off the UI thread. The dialog is then
        // built back on the UI thread through runOnUiThread.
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
                        progressDialog.dismiss();
                        // The spinner is always dismissed, but the list is shown only when
                        // isDetached() is false. Cancelling the list leaves "none" stored.
                        if (!isDetached()) {
                            final ArrayAdapter<AppEntry> arrayAdapter = new ArrayAdapter<AppEntry>(activity, android.R.layout.simple_list_item_single_choice, entries);

                            new AlertDialog.Builder(activity, R.style.AppDialog).
                                    setTitle(R.string.app).
                                    setSingleChoiceItems(arrayAdapter, -1, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();
                                            // The entry's getAction() value is stored as the
                                            // package name under ":app".
                                            String packageName = entries.get(i).getAction();

                                            SharedPreferences.Editor editor = sharedPreferences.edit();
                                            // Both keys are written directly, because selectOption
                                            // stored "none" when it opened this picker. Only the
                                            // none box needs unchecking, since selectOption
                                            // already unchecked every option.
                                            editor.putString(gestureSetting.getAction(), "app");
                                            editor.putString(gestureSetting.getAction() + ":app", packageName);
                                            editor.apply();
                                            noneOption.setChecked(false);
                                            optionPreferences.get(optionKeys.indexOf("app")).setChecked(true);
                                            updateAppSummary(packageName);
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
    }

    /**
     * Works like updateAppSummary for the "app_shortcut" box, but shows the stored shortcut name
     * as it is.
     */
    private void updateShortcutSummary(String shortcutLabel) {
        int position = optionKeys.indexOf("app_shortcut");
        CheckBoxPreference checkBoxPreference = optionPreferences.get(position);

        if (checkBoxPreference.isChecked()) {
            checkBoxPreference.setSummary(shortcutLabel);
        } else {
            checkBoxPreference.setSummary(null);
        }

    }

    /**
     * Lists activities that handle ACTION_CREATE_SHORTCUT, labelled "activity (app)" and sorted
     * ignoring case. Picking one launches it for a result and saves nothing; onActivityResult
     * stores the shortcut it returns.
     */
    private void showShortcutPicker() {
        final PackageManager packageManager = activity.getPackageManager();

        final ProgressDialog progressDialog = new ProgressDialog(activity, R.style.AppDialog);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setTitle(R.string.app);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.show();

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
                List<ResolveInfo> shortcutActivities = packageManager.queryIntentActivities(intent, 0);
                final ArrayList<AppEntry> entries = new ArrayList<>(shortcutActivities.size());

                for (ResolveInfo info : shortcutActivities) {
                    entries.add(new AppEntry(info.activityInfo.loadLabel(packageManager) + " (" + info.activityInfo.applicationInfo.loadLabel(packageManager) + ")", info.activityInfo));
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
                            final ArrayAdapter<AppEntry> arrayAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_single_choice, entries);

                            progressDialog.dismiss();
                            new AlertDialog.Builder(activity, R.style.AppDialog).
                                    setTitle(R.string.app_shortcut).
                                    setSingleChoiceItems(arrayAdapter, -1, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();

                                            ActivityInfo activityInfo = entries.get(i).getActivityInfo();
                                            // The explicit component targets the chosen shortcut
                                            // activity. Request code 1 is the code
                                            // onActivityResult checks for.
                                            ComponentName componentName = new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name);
                                            Intent createShortcutIntent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
                                            createShortcutIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                            createShortcutIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                                            createShortcutIntent.setComponent(componentName);
                                            startActivityForResult(createShortcutIntent, 1);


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
    }

    @Override
    public String getFragmentTitle() {
        return fragmentTitle;
    }

    /**
     * A shortcut is saved for request code 1 only when the result is OK and carries
     * EXTRA_SHORTCUT_INTENT. Otherwise nothing changes, and the gesture keeps the "none" stored
     * when the picker opened.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i("GestureActionsFragment", "onActivityResult: " + requestCode + " | " + resultCode);

        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    Intent shortcutIntent = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);

                    if (shortcutIntent != null) {
                        String label = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);

                        // Without a name extra, the label falls back to the label of the shortcut
                        // intent's target activity. If that activity can't be found, the break
                        // leaves the switch and nothing is saved.
                        if (label == null) {
                            try {
                                PackageManager packageManager = activity.getPackageManager();
                                ActivityInfo activityInfo = packageManager.getActivityInfo(shortcutIntent.getComponent(), 0);
                                label = activityInfo.loadLabel(packageManager).toString();
                            } catch (PackageManager.NameNotFoundException e) {
                                break;
                            }
                        }

                        // toUri(0) turns the intent into a string that can be kept in shared
                        // preferences.
                        String shortcutUri = shortcutIntent.toUri(0);
                        Log.i("Shortcut", label + " | " + shortcutUri);

                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString(gestureSetting.getAction(), "app_shortcut");

                        editor.putString(gestureSetting.getAction() + ":app_shortcut:uri", shortcutUri);
                        editor.putString(gestureSetting.getAction() + ":app_shortcut:name", label);
                        Intent.ShortcutIconResource iconResource = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);

                        // Without an icon resource the icon keys are removed, so an earlier
                        // shortcut's icon isn't paired with this one.
                        if (iconResource == null) {
                            data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
                            editor.remove(gestureSetting.getAction() + ":app_shortcut:icon_resource:package");
                            editor.remove(gestureSetting.getAction() + ":app_shortcut:icon_resource:resource");
                        } else {
                            Log.i("Shortcut", iconResource.toString());
                            editor.putString(gestureSetting.getAction() + ":app_shortcut:icon_resource:package", iconResource.packageName);
                            editor.putString(gestureSetting.getAction() + ":app_shortcut:icon_resource:resource", iconResource.resourceName);
                        }

                        editor.apply();
                        // As with the app picker, only the none box needs unchecking, because
                        // selectOption unchecked every option when the picker opened.
                        noneOption.setChecked(false);
                        optionPreferences.get(optionKeys.indexOf("app_shortcut")).setChecked(true);
                        updateShortcutSummary(label);


                    }
                }
                break;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (MainActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = getActivity();
        Bundle bundle = getArguments();
        gestureSetting = bundle.getParcelable("gestureSetting");
        fragmentTitle = bundle.getString("fragmentTitle");
        String[] disabledActionsArray = bundle.getStringArray("disabledGestureActions");

        if (disabledActionsArray != null) {
            disabledActions = new ArrayList<>(Arrays.asList(disabledActionsArray));
        }



        if (gestureSetting != null) {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
            PreferenceScreen preferenceScreen = getPreferenceManager().createPreferenceScreen(activity);
            setPreferenceScreen(preferenceScreen);

            // The none box is added first, at the top of the screen and outside any category.
            noneOption = new CheckBoxPreference(activity);
            noneOption.setKey("none");
            noneOption.setTitle(R.string.none);
            noneOption.setIcon(R.drawable.ic_cancel_black_24dp);
            noneOption.setWidgetLayoutResource(R.layout.custom_checkbox_preference);
            preferenceScreen.addPreference(noneOption);
            PreferenceCategory category = null;

            // Each GestureHeader starts a new category, and the options after it are added to that
            // category. Each option keeps its default's description as summary and its default
            // enabled state.
            for (GestureSetting2 defaultGestureSetting : GestureSetting2.getDefaultSettings(activity)) {
                if (defaultGestureSetting instanceof GestureHeader) {
                    category = new PreferenceCategory(activity);
                    category.setTitle(defaultGestureSetting.getDisplayName());
                    preferenceScreen.addPreference(category);
                } else {
                    CheckBoxPreference checkBoxPreference = new CheckBoxPreference(activity);
                    checkBoxPreference.setKey(defaultGestureSetting.getKey());
                    checkBoxPreference.setTitle(defaultGestureSetting.getDisplayName());
                    checkBoxPreference.setSummary(defaultGestureSetting.getDescription());
                    checkBoxPreference.setIcon(defaultGestureSetting.getIconRes());
                    checkBoxPreference.setEnabled(defaultGestureSetting.isEnabled());
                    checkBoxPreference.setWidgetLayoutResource(R.layout.custom_checkbox_preference);

                    // The key and its box are added at the same position, so an index from
                    // optionKeys finds the matching box.
                    optionKeys.add(defaultGestureSetting.getKey());
                    optionPreferences.add(checkBoxPreference);
                    category.addPreference(checkBoxPreference);
                }

            }

            // Boxes whose keys are in disabledActions are disabled on top of any disabled by their
            // default setting.
            for (String optionKey : optionKeys) {
                CheckBoxPreference checkBoxPreference = (CheckBoxPreference) findPreference(optionKey);
                optionPreferences.add(checkBoxPreference);

                if (disabledActions.contains(optionKey)) {
                    checkBoxPreference.setEnabled(false);
                }

            }

            noneOption.setOnPreferenceChangeListener(this);

            for (CheckBoxPreference checkBoxPreference : optionPreferences) {
                checkBoxPreference.setOnPreferenceChangeListener(this);
            }

            // A missing or unknown stored key restores "none". skipPicker is true, so restoring
            // "app" or "app_shortcut" opens no picker and keeps the stored target. The choice is
            // also written back and the listener notified.
            String selectedItemKey = sharedPreferences.getString(gestureSetting.getAction(), "none");
            int position = optionKeys.indexOf(selectedItemKey);

            if (position != -1) {
                selectOption(optionPreferences.get(position), true, true);
            } else {
                selectOption(noneOption, true, true);
            }
        }
    }

    /**
     * Routes taps on the none box and on option boxes into selectOption with the picker allowed.
     * Its result decides whether the tap's checked state is applied.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String key = preference.getKey();

        // newValue is the new checked state. Keys outside the options are accepted unchanged.
        return noneOption.getKey().equals(key) || optionKeys.contains(key) ? selectOption((CheckBoxPreference) preference, (Boolean) newValue, false) : true;
    }
}
