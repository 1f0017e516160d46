/*
 * Lists saved gesture profiles as preference rows and lets the user create, apply, delete, share
 * and import them. All profiles live in one JSON string under "fingerprint_gestures_profiles": an
 * object whose "profiles" array holds one object per profile, each with a name and six gesture
 * values. Every operation reads that string, parses it, changes the array, writes the whole string
 * back with commit() and then calls refreshProfileList to rebuild the rows. onCreate must run
 * first, because it sets activity, preferences and profilesCategory, which the other methods use.
 * Sharing and importing move a single profile as Base64 of its JSON, placed between square
 * brackets.
 */
package com.lanmevio.fingerprintgestures.ui;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Toast;

import com.lanmevio.fingerprintgestures.R;
import com.lanmevio.fingerprintgestures.util.IntentLauncher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener only for the two fixed preferences (new and import); profile rows get
 * profileClickListener instead.
 */
public class ProfilesFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener, TitleProvider {

    /**
     * Read from the "fragmentTitle" argument in onCreate and handed out by getFragmentTitle.
     */
    private String title;
    /**
     * Emptied and refilled on each refresh, with one untitled-key Preference per stored profile.
     */
    private PreferenceCategory profilesCategory;
    private SharedPreferences preferences;
    private Activity activity;

    /**
     * Shared by every profile row, and it finds the profile only through the row title, so profile
     * names work as the lookup key for set, delete and share.
     */
    private Preference.OnPreferenceClickListener profileClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(final Preference preference) {
            // The title holds the profile's "name", because refreshProfileList sets it that way.
            final String profileName = String.valueOf(preference.getTitle());

            final CharSequence[] options = new CharSequence[] {
                    getString(R.string.set),
                    getString(R.string.delete),
                    getString(R.string.share)
            };

            new AlertDialog.Builder(activity, R.style.AppDialog)
                    .setTitle(profileName)
                    .setItems(options, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // which is the position in options, so these cases must keep the same
                            // order as the array: 0 set, 1 delete, 2 share.
                            switch (which) {
                                case 0: {
                                    applyProfile(profileName);
                                    break;
                                }
                                case 1: {
                                    deleteProfile(profileName);
                                    break;
                                }
                                case 2: {
                                    shareProfile(profileName);
                                    break;
                                }
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
            return true;
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = getActivity();

        // The fragment must be created with an arguments Bundle; if getArguments() returns null,
        // this line throws.
        title = getArguments().getString("fragmentTitle");

        preferences = PreferenceManager.getDefaultSharedPreferences(activity);

        // Must come before the findPreference calls, since those keys are defined in this
        // resource.
        addPreferencesFromResource(R.xml.preferences_profiles);

        profilesCategory = (PreferenceCategory) findPreference("key_profiles_category");

        findPreference("key_new_profile").setOnPreferenceClickListener(this);
        findPreference("key_import_profile").setOnPreferenceClickListener(this);

        // Null when no profile has ever been saved, and refreshProfileList treats null as an empty
        // list.
        String profilesString = preferences.getString("fingerprint_gestures_profiles", null);

        refreshProfileList(profilesString);

    }


    private void showNewProfileDialog() {
        final EditText input = new EditText(activity);
        input.setSingleLine(true);
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        input.setHint(R.string.name);

        // create() is used instead of show() so the watcher below can hold the dialog and reach
        // its button.
        final AlertDialog dialog = new AlertDialog.Builder(activity, R.style.AppDialog)
                .setTitle(R.string.new_profile)
                .setView(input)
                .setPositiveButton(R.string.create, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        createProfile(input.getText().toString());
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();

        // Only allow creating a profile once a name has been entered
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any non-empty text counts, so a name made only of spaces is accepted.
                if (s.toString().isEmpty()) {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                } else {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                }
            }
        });

        dialog.show();

        // getButton works only after show(). The button starts disabled because the field starts
        // empty.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);

    }


    /**
     * Saves the current gesture settings under name, removing any earlier profile with that name
     * and appending the new one at the end. Example: with [A, B], creating "A" removes A and then
     * appends it, giving [B, A].
     */
    private void createProfile(String name) {
        String profilesString = preferences.getString("fingerprint_gestures_profiles", null);

        try {

            JSONObject profilesRoot;
            // A null string means nothing has been saved yet, so the code starts from an empty
            // root.
            if (profilesString == null) {
                profilesRoot = new JSONObject();
            } else {
                profilesRoot = new JSONObject(profilesString);
            }

            // Adds the key when it is missing, so getJSONArray does not throw on a root that lacks
            // it.
            if (!profilesRoot.has("profiles")) profilesRoot.put("profiles", new JSONArray());
            JSONArray profilesArray = profilesRoot.getJSONArray("profiles");

            for (int i = 0; i < profilesArray.length(); i++) {
                JSONObject existingProfile = profilesArray.getJSONObject(i);
                String existingProfileName = existingProfile.getString("name");
                if (existingProfileName.equals(name)) {
                    profilesArray.remove(i);
                }
            }

            profilesArray.put(buildProfileJson(name));

            profilesString = profilesRoot.toString();
            // commit() writes synchronously, so later reads of the preference see the new string.
            preferences.edit().putString("fingerprint_gestures_profiles", profilesString).commit();
            refreshProfileList(profilesString);
        } catch (JSONException e) {
            // On a parse failure nothing is saved, the list stays as it was and the user sees no
            // message.
            e.printStackTrace();
        }
    }

    /**
     * Each field name is its settings key without the "key_" prefix, and applyProfile maps them
     * back. A setting that was never stored is saved as "none" for the action, or "" for its
     * ":app" value.
     */
    private JSONObject buildProfileJson(String name) throws JSONException {
        JSONObject profile = new JSONObject();
        profile.put("name", name);

        profile.put("gesture_single_tap", preferences.getString("key_gesture_single_tap", "none"));
        profile.put("gesture_single_tap:app", preferences.getString("key_gesture_single_tap:app", ""));

        profile.put("gesture_double_tap", preferences.getString("key_gesture_double_tap", "none"));
        profile.put("gesture_double_tap:app", preferences.getString("key_gesture_double_tap:app", ""));

        profile.put("gesture_fast_tap", preferences.getString("key_gesture_fast_tap", "none"));
        profile.put("gesture_fast_tap:app", preferences.getString("key_gesture_fast_tap:app", ""));
        return profile;
    }


    /**
     * Rebuilds the rows in array order from the string it is given. Callers pass the string they
     * just committed, which saves a second read.
     */
    private void refreshProfileList(String profilesString) {
        try {

            JSONObject profilesRoot;
            if (profilesString == null) {
                profilesRoot = new JSONObject();
            } else {
                profilesRoot = new JSONObject(profilesString);
            }

            if (!profilesRoot.has("profiles")) profilesRoot.put("profiles", new JSONArray());

            JSONArray profilesArray = profilesRoot.getJSONArray("profiles");

            // Clearing first keeps rows from being added twice on each refresh.
            profilesCategory.removeAll();

            for (int i = 0; i < profilesArray.length(); i++) {
                JSONObject profile = profilesArray.getJSONObject(i);
                Preference profilePreference = new Preference(activity);
                profilePreference.setTitle(profile.getString("name"));
                profilePreference.setOnPreferenceClickListener(profileClickListener);
                profilesCategory.addPreference(profilePreference);
            }

        } catch (JSONException e) {
            // If an entry has no "name", the exception stops the loop, leaving only the rows built
            // before it.
            e.printStackTrace();
        }
    }


    @Override
    public boolean onPreferenceClick(Preference preference) {

        // Only the two keyed preferences registered in onCreate reach this switch; any other key
        // falls through and is still reported as handled.
        switch (preference.getKey()) {
            case "key_new_profile":
                showNewProfileDialog();
                break;
            case "key_import_profile":
                importFromClipboard();
                break;
        }

        return true;
    }


    @Override
    public String getFragmentTitle() {
        return title;
    }



    /**
     * Copies the six gesture values of the first profile named name back into the settings. If a
     * profile is missing any key, getString throws before commit(), so no setting changes and the
     * error toast shows.
     */
    private void applyProfile(String name) {
        // Does nothing when no profiles are stored or when no name matches.
        String profilesString = preferences.getString("fingerprint_gestures_profiles", null);
        if (profilesString != null) {
            try {
                JSONObject profilesRoot = new JSONObject(profilesString);

                if (!profilesRoot.has("profiles")) profilesRoot.put("profiles", new JSONArray());

                JSONArray profilesArray = profilesRoot.getJSONArray("profiles");
                for (int i = 0; i < profilesArray.length(); i++) {
                    JSONObject profile = profilesArray.getJSONObject(i);
                    String profileName = profile.getString("name");

                    if (profileName.equals(name)) {

                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("key_gesture_single_tap", profile.getString("gesture_single_tap"));
                        editor.putString("key_gesture_single_tap:app", profile.getString("gesture_single_tap:app"));

                        editor.putString("key_gesture_double_tap", profile.getString("gesture_double_tap"));
                        editor.putString("key_gesture_double_tap:app", profile.getString("gesture_double_tap:app"));

                        editor.putString("key_gesture_fast_tap", profile.getString("gesture_fast_tap"));
                        editor.putString("key_gesture_fast_tap:app", profile.getString("gesture_fast_tap:app"));
                        editor.commit();

                        return;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(activity, R.string.error, Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Removes the first profile with a matching name, then saves and refreshes. If none matches,
     * nothing is written.
     */
    private void deleteProfile(String name) {
        String profilesString = preferences.getString("fingerprint_gestures_profiles", null);
        if (profilesString != null) {
            try {
                JSONObject profilesRoot = new JSONObject(profilesString);

                if (!profilesRoot.has("profiles")) profilesRoot.put("profiles", new JSONArray());

                JSONArray profilesArray = profilesRoot.getJSONArray("profiles");
                for (int i = 0; i < profilesArray.length(); i++) {
                    JSONObject profile = profilesArray.getJSONObject(i);
                    String profileName = profile.getString("name");

                    if (profileName.equals(name)) {
                        profilesArray.remove(i);
                        profilesString = profilesRoot.toString();

                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("fingerprint_gestures_profiles", profilesString);
                        editor.commit();

                        refreshProfileList(profilesString);
                        return;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }



    /**
     * The broad catch turns every import failure into the error toast: an empty clipboard, text
     * without usable brackets, invalid Base64 or invalid JSON.
     */
    private void importFromClipboard() {
        String profilesString;
        try {
            ClipboardManager clipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            profilesString = clipboardManager.getPrimaryClip().getItemAt(0).coerceToText(activity).toString();

            // The shared profile is Base64 encoded between square brackets
            int beginIndex = profilesString.indexOf("[");
            // The code takes the text between the first "[" and the last "]", which skips the
            // message that shareProfile puts in front. Example: "Import this…\n\n[xyz]" becomes
            // "xyz".
            int endIndex = profilesString.lastIndexOf("]");

            profilesString = profilesString.substring(beginIndex +1, endIndex);

            // trim removes whitespace around the code. The DEFAULT decoder accepts the line breaks
            // that the DEFAULT encoder in shareProfile inserts.
            byte[] data = Base64.decode(profilesString.trim(), Base64.DEFAULT);
            // Uses the platform default charset, matching the getBytes() call in shareProfile.
            String text = new String(data);

            JSONObject profile = new JSONObject(text);

            // The six gesture keys are not checked here, so an incomplete profile is stored and
            // only fails when applied. A profile without "name" fails inside saveProfile, which
            // only logs the error, so no toast shows in that case.
            saveProfile(profile);


        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(activity, R.string.error, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Builds share text that ends with the bracketed Base64 form importFromClipboard expects, and
     * sends it through IntentLauncher.shareText. If the name is not found, nothing is shared.
     */
    private void shareProfile(String name) {
        String profilesString = preferences.getString("fingerprint_gestures_profiles", null);
        if (profilesString != null) {
            try {
                JSONObject profilesRoot = new JSONObject(profilesString);

                if (!profilesRoot.has("profiles")) profilesRoot.put("profiles", new JSONArray());

                JSONArray profilesArray = profilesRoot.getJSONArray("profiles");
                for (int i = 0; i < profilesArray.length(); i++) {
                    JSONObject profile = profilesArray.getJSONObject(i);
                    String profileName = profile.getString("name");

                    if (profileName.equals(name)) {

                        // A localized line, a blank line, then the profile's JSON in Base64 inside
                        // brackets. trim drops the trailing newline, while the line breaks inside
                        // the code stay within the brackets.
                        String text = getString(R.string.import_code_as_profile_in_app_name, getString(R.string.fingerprint_gestures)) + "\n\n[" +  Base64.encodeToString(profile.toString().getBytes(), Base64.DEFAULT).trim() + "]";
                        IntentLauncher.shareText(activity, text, getString(R.string.fingerprint_gestures));
                        return;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uses the same replace-then-append steps as createProfile, but stores the given object as it
     * is, including any extra fields it carries.
     */
    private void saveProfile(JSONObject profile) {
        String profilesString = preferences.getString("fingerprint_gestures_profiles", null);
        try {
            String name = profile.getString("name");

            JSONObject profilesRoot;
            if (profilesString == null) {
                profilesRoot = new JSONObject();
            } else {
                profilesRoot = new JSONObject(profilesString);
            }

            if (!profilesRoot.has("profiles")) profilesRoot.put("profiles", new JSONArray());
            JSONArray profilesArray = profilesRoot.getJSONArray("profiles");

            for (int i = 0; i < profilesArray.length(); i++) {
                JSONObject existingProfile = profilesArray.getJSONObject(i);
                String existingProfileName = existingProfile.getString("name");
                if (existingProfileName.equals(name)) {
                    profilesArray.remove(i);
                }
            }

            profilesArray.put(profile);

            profilesString = profilesRoot.toString();
            preferences.edit().putString("fingerprint_gestures_profiles", profilesString).commit();
            refreshProfileList(profilesString);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
