/*
 * Shows a help screen as a preference list with some titles and summaries filled in at runtime.
 * HelpActivity only places HelpFragment in the content area. The fragment loads preferences_help
 * and formats several entries from string resources whose placeholders take other strings, literal
 * app names or the app's own name. onCreateView turns on the up arrow in the host's action bar.
 */
package com.lanmevio.fingerprintgestures.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanmevio.fingerprintgestures.R;

public class HelpActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getFragmentManager().beginTransaction().replace(android.R.id.content, new HelpFragment()).commit();

    }

    public static class HelpFragment extends BasePreferenceFragment {

        private Activity hostActivity;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Cached here for onCreateView.
            hostActivity = getActivity();

            addPreferencesFromResource(R.xml.preferences_help);

            // define_taps_as_info takes two action labels; here each scroll label has the root
            // string added in parentheses, as in "<scroll up> (<root>)", before the summary of
            // example apps.
            findPreference("key_a_cool_way_to_scroll").setSummary(getString(R.string.define_taps_as_info, getString(R.string.scroll_up) + " (" + getString(R.string.root) + ")", getString(R.string.scroll_down) + " (" + getString(R.string.root) + ")") + " " + getString(R.string.a_cool_way_to_scroll_summary, "Gmail", "Chrome", "WhatsApp"));
            findPreference("key_i_want_to_see_notifications").setSummary(getString(R.string.define_taps_as_info, getString(R.string.back), getString(R.string.open_notifications_panel)) + " " + getString(R.string.i_want_to_see_notifications_summary));
            findPreference("key_can_i_close_notification").setTitle(getString(R.string.can_i_close_notification, getString(R.string.fingerprint_gestures)));
            findPreference("key_can_it_mess_up_my_device").setTitle(getString(R.string.can_it_mess_up_my_device, getString(R.string.fingerprint_gestures)));
            findPreference("key_accessibility_service").setSummary(getString(R.string.accessibility_service_summary, getString(R.string.fingerprint_gestures)));
            findPreference("key_i_cannot_click_ok_in_accessibility_settings").setSummary(getString(R.string.i_cannot_click_ok_in_accessibility_settings_summary) + " " + getString(R.string.example_s, "Twilight"));
            // The raw resource text is formatted with three arguments: the app name, then the
            // Google and Samsung Pass API names.
            findPreference("key_error_api").setSummary(String.format(getString(R.string.app_chooses_between_apis_automatically), getString(R.string.app_name), getString(R.string.google_api), getString(R.string.samsung_pass_api)) + " " + getString(R.string.api_uses_fingerprint_sensor_instructions) + " " + getString(R.string.sometimes_another_api_provides_better_functionality));

        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // A host that is not an AppCompatActivity makes this cast throw ClassCastException.
            View view = super.onCreateView(inflater, container, savedInstanceState);
            ((AppCompatActivity) hostActivity).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            return view;
        }
    }
}
