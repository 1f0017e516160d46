/*
 * Robolectric tests for two areas: the profiles screen reached from MainActivity, and
 * IconTouchPanelActivity. Profile tests navigate by clicking preferences and dialog items through
 * small helpers, calling idle() after each click. They then read the shared preferences from
 * Host.prefs() to check what a profile saved or restored. Panel tests preset panel preferences
 * before building the activity, then check button drawables and the services and activities that
 * clicks start. The activity field is set only by openProfiles, and top() reads it, so
 * openProfiles must run before top().
 */
package com.lanmevio.fingerprintgestures;

import static com.lanmevio.fingerprintgestures.Host.app;
import static com.lanmevio.fingerprintgestures.Host.idle;
import static com.lanmevio.fingerprintgestures.Host.launchMain;
import static com.lanmevio.fingerprintgestures.Host.prefs;
import static com.lanmevio.fingerprintgestures.Host.startedActivities;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.lanmevio.fingerprintgestures.ui.IconTouchPanelActivity;
import com.lanmevio.fingerprintgestures.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProfilesAndPanelTest {

    /**
     * Set by openProfiles; top() uses it to look up the current fragment.
     */
    private MainActivity activity;

    /**
     * Clicks key_profiles on the main fragment, then returns whatever fragment now fills
     * fragment_container, which after this navigation is the profiles screen.
     */
    private PreferenceFragment openProfiles() {
        activity = launchMain(new Intent());
        PreferenceFragment main = top();
        main.findPreference("key_profiles").performClick(main.getPreferenceScreen());
        idle();
        return top();
    }

    /**
     * Casts whatever fragment sits in fragment_container, so this fails if that fragment is not a
     * PreferenceFragment.
     */
    private PreferenceFragment top() {
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static void click(PreferenceFragment fragment, String key) {
        fragment.findPreference(key).performClick(fragment.getPreferenceScreen());
        idle();
    }

    /**
     * Depth-first search that returns the first EditText in child order, or null if there is none.
     * The loop re-checks instanceof each pass, so a leaf view that is not a ViewGroup ends the
     * loop at once.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText)
            return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = findEditText(((ViewGroup) view).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }

    /**
     * The positive button must start disabled, so the dialog has to open with an empty name; only
     * after text is typed can the click save.
     */
    private static void createProfile(PreferenceFragment profiles, String name) {
        click(profiles, "key_new_profile");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        findEditText(dialog.getWindow().getDecorView()).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * The option is the item position in the profile's dialog list; in these tests 0 restores the
     * saved values, 1 removes the profile and 2 starts a share chooser.
     */
    private static void chooseOnProfile(PreferenceFragment profiles, PreferenceCategory list, int index, int option) {
        list.getPreference(index).performClick(profiles.getPreferenceScreen());
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, option, option);
        idle();
    }

    @Test
    public void profilesAreCreatedSetSharedImportedAndDeleted() {
        // Baseline the profile captures: single tap set to back, and double tap set to app with
        // its package stored under the ":app" subkey.
        prefs().edit().putString("key_gesture_single_tap", "back").putString("key_gesture_double_tap", "app")
                .putString("key_gesture_double_tap:app", "com.example.mail").commit();
        PreferenceFragment profiles = openProfiles();
        PreferenceCategory list = (PreferenceCategory) profiles.findPreference("key_profiles_category");

        createProfile(profiles, "Work");
        assertEquals("Work", list.getPreference(0).getTitle());
        // Changes the values after saving, so applying the profile must put back both the changed
        // key and the removed ":app" subkey.
        prefs().edit().putString("key_gesture_single_tap", "home").remove("key_gesture_double_tap:app").commit();

        chooseOnProfile(profiles, list, 0, 0);
        assertEquals("back", prefs().getString("key_gesture_single_tap", null));
        assertEquals("com.example.mail", prefs().getString("key_gesture_double_tap:app", null));
        // Going up returns to the main fragment, whose summary must reflect the restored "back"
        // value as "Back".
        activity.onSupportNavigateUp();
        idle();
        assertEquals("Back", top().findPreference("key_gesture_single_tap").getSummary());

        // Reopens the screen because navigating up replaced the fragment, which leaves the earlier
        // profiles and list references out of date.
        profiles = openProfiles();
        list = (PreferenceCategory) profiles.findPreference("key_profiles_category");
        chooseOnProfile(profiles, list, 0, 2);
        // Sharing sends a chooser intent whose wrapped intent carries the profile as EXTRA_TEXT;
        // that text is kept for the import below.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String shared = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);

        chooseOnProfile(profiles, list, 0, 1);
        assertEquals(0, list.getPreferenceCount());

        // Import reads the clipboard: the shared text recreates "Work", and applying it turns
        // single tap from home back to back.
        app().getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("profile", shared));
        click(profiles, "key_import_profile");
        assertEquals("Work", list.getPreference(0).getTitle());
        prefs().edit().putString("key_gesture_single_tap", "home").commit();
        chooseOnProfile(profiles, list, 0, 0);
        assertEquals("back", prefs().getString("key_gesture_single_tap", null));
    }

    @Test
    public void profileSavedTwiceUnderOneNameIsReplaced() {
        PreferenceFragment profiles = openProfiles();
        createProfile(profiles, "Home");
        createProfile(profiles, "Car");
        // Fast tap is changed before Home is saved a second time. The count must stay 2, so Home
        // is replaced rather than added. The stored string must hold the new value under the key
        // without its "key_" prefix, since a quote directly precedes gesture_fast_tap.
        prefs().edit().putString("key_gesture_fast_tap", "torch").commit();
        createProfile(profiles, "Home");

        PreferenceCategory list = (PreferenceCategory) profiles.findPreference("key_profiles_category");
        assertEquals(2, list.getPreferenceCount());
        assertEquals("Car", list.getPreference(0).getTitle());
        assertEquals("Home", list.getPreference(1).getTitle());
        assertTrue(prefs().getString("fingerprint_gestures_profiles", "").contains("\"gesture_fast_tap\":\"torch\""));
    }

    @Test
    public void malformedImportStoresNothingAndShowsTheError() {
        PreferenceFragment profiles = openProfiles();
        ClipboardManager clipboard = app().getSystemService(ClipboardManager.class);
        // Two inputs that must both fail: plain text, and text in brackets that still does not
        // parse as a profile. Each must show an "Error" toast, and the profiles preference must
        // stay unset afterwards.
        for (String text : new String[]{"no profile here", "[bm90IGpzb24=]"}) {
            clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
            click(profiles, "key_import_profile");
            assertEquals("Error", ShadowToast.getTextOfLatestToast());
        }
        assertNull(prefs().getString("fingerprint_gestures_profiles", null));
    }

    /**
     * Reads the resource id that Robolectric recorded when the button's drawable was created, so
     * icons can be compared by id.
     */
    private static int iconRes(ImageButton button) {
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void panelButtonsShowTheirActionsIconsAndRunOrEditThem() {
        // Slot 1 is search, slot 2 opens this app, and slot 3 is a shortcut with no stored icon.
        prefs().edit().putString("key_icon_touch_panel_1", "search").putString("key_icon_touch_panel_2", "app")
                .putString("key_icon_touch_panel_2:app", app().getPackageName()).putString("key_icon_touch_panel_3", "app_shortcut").commit();
        // A shortcut whose stored icon is gone from its app.
        prefs().edit().putString("key_icon_touch_panel_4", "app_shortcut").putString("key_icon_touch_panel_4:app_shortcut:icon_resource:package", app().getPackageName())
                .putString("key_icon_touch_panel_4:app_shortcut:icon_resource:resource", app().getPackageName() + ":drawable/gone").commit();
        ColorDrawable appIcon = new ColorDrawable(Color.RED);
        // Registers a known drawable as this app's icon, so assertSame can prove the app slot
        // shows the package manager's icon object itself.
        shadowOf(app().getPackageManager()).setApplicationIcon(app().getPackageName(), appIcon);
        IconTouchPanelActivity panel = Robolectric.buildActivity(IconTouchPanelActivity.class).setup().get();
        startedActivities();

        // Expected icons: search, the app's own icon, the open-in-new icon for a shortcut without
        // an icon, and the fingerprint icon when a stored shortcut icon resource cannot be found.
        // buttonBottom is also expected to show the fingerprint icon.
        assertEquals(R.drawable.ic_action_search, iconRes(panel.findViewById(R.id.buttonTop)));
        assertSame(appIcon, ((ImageButton) panel.findViewById(R.id.buttonTopRight)).getDrawable());
        assertEquals(R.drawable.ic_open_in_new_black_24dp, iconRes(panel.findViewById(R.id.buttonRight)));
        assertEquals(R.drawable.ic_fingerprint_black_24dp, iconRes(panel.findViewById(R.id.buttonBottomRight)));
        assertEquals(R.drawable.ic_fingerprint_black_24dp, iconRes(panel.findViewById(R.id.buttonBottom)));

        // A plain click starts a service carrying the slot's key and value; feeding that same
        // intent to FingerprintService makes it start a web search.
        panel.findViewById(R.id.buttonTop).performClick();
        Intent run = shadowOf(app()).getNextStartedService();
        assertEquals("key_icon_touch_panel_1", run.getStringExtra("action_key"));
        assertEquals("search", run.getStringExtra("action_value"));
        Robolectric.buildService(FingerprintService.class, run).create().startCommand(0, 1);
        assertTrue(startedActivities().contains(Intent.ACTION_WEB_SEARCH));

        // The three clicks each start one activity, read back in order. The first lacks
        // showIconTouchPanel. The long click on the top button opens editing for slot 1 with count
        // 1. The center button opens editing for key 5 with count 5.
        panel.findViewById(R.id.buttonBottom).performClick();
        panel.findViewById(R.id.buttonTop).performLongClick();
        panel.findViewById(R.id.buttonCenter).performClick();
        List<Intent> edits = List.of(shadowOf(app()).getNextStartedActivity(), shadowOf(app()).getNextStartedActivity(), shadowOf(app()).getNextStartedActivity());
        assertFalse(edits.get(0).hasExtra("showIconTouchPanel"));
        assertEquals("key_icon_touch_panel_1", edits.get(1).getStringExtra("iconTouchPanelKey"));
        assertEquals(1, edits.get(1).getIntExtra("iconTouchPanelCount", 0));
        assertEquals("key_icon_touch_panel_5", edits.get(2).getStringExtra("iconTouchPanelKey"));
        assertEquals(5, edits.get(2).getIntExtra("iconTouchPanelCount", 0));

        // Clicking the root layout around the card must finish the panel.
        panel.findViewById(R.id.root_layout).performClick();
        assertTrue(panel.isFinishing());
    }

    @Test
    public void moveToBottomPutsTheCardAtTheBottom() {
        // With move_to_bottom set, the card's layout gravity must be bottom and horizontally
        // centered.
        prefs().edit().putBoolean("icon_touch_panel:move_to_bottom", true).commit();
        IconTouchPanelActivity panel = Robolectric.buildActivity(IconTouchPanelActivity.class).setup().get();

        CardView card = panel.findViewById(R.id.cardView);
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, ((FrameLayout.LayoutParams) card.getLayoutParams()).gravity);
    }
}
