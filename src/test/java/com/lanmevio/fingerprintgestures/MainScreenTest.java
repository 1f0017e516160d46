/*
 * Drives MainActivity's settings screens through clicks on the fragment currently in
 * R.id.fragment_container. The tests tick gesture actions and then check the stored strings,
 * summaries and titles. They also cover the app and shortcut pickers, the Profiles, About and Help
 * screens, the accessibility dialog, the icon-touch-panel extras and the lock on the main switch.
 * No finger is enrolled unless a test enrols one, so the main switch is locked off by default.
 */
package com.lanmevio.fingerprintgestures;

import static com.lanmevio.fingerprintgestures.Host.awaitDialog;
import static com.lanmevio.fingerprintgestures.Host.enrolFinger;
import static com.lanmevio.fingerprintgestures.Host.idle;
import static com.lanmevio.fingerprintgestures.Host.launchMain;
import static com.lanmevio.fingerprintgestures.Host.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.lanmevio.fingerprintgestures.ui.AboutActivity;
import com.lanmevio.fingerprintgestures.ui.GestureActionsFragment;
import com.lanmevio.fingerprintgestures.ui.HelpActivity;
import com.lanmevio.fingerprintgestures.ui.MainActivity;
import com.lanmevio.fingerprintgestures.ui.MainPreferenceFragment;
import com.lanmevio.fingerprintgestures.ui.ProfilesFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * connected is static, so it outlives a test; resetting it keeps a true value set in one test
     * from hiding the dialog in another.
     */
    @After
    public void disconnectAccessibility() {
        MyAccessibilityService.connected = false;
    }

    /**
     * Returns whichever fragment fills the container at the moment, so calling it again after a
     * navigating click gives the new screen.
     */
    private static PreferenceFragment top(Activity activity) {
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * The preference screen is passed as the parent of the click; idling afterwards lets the
     * fragment transactions and dialogs the click posted run before anything is checked.
     */
    private static void click(PreferenceFragment fragment, String key) {
        fragment.findPreference(key).performClick(fragment.getPreferenceScreen());
        idle();
    }

    private static GestureActionsFragment openGesture(MainActivity activity, String key) {
        click(top(activity), key);
        // The cast fails if the click did not open an action list.
        return (GestureActionsFragment) top(activity);
    }

    private static CheckBoxPreference option(PreferenceFragment fragment, String key) {
        return (CheckBoxPreference) fragment.findPreference(key);
    }

    @Test
    public void launcherShowsTheMainSettings() {
        MainActivity activity = launchMain(new Intent(Intent.ACTION_MAIN));
        PreferenceFragment main = top(activity);

        assertTrue(main instanceof MainPreferenceFragment);
        assertEquals("Enable Fingerprint Gestures", main.findPreference("key_enable_fingerprint_gestures").getTitle());
        // With nothing stored, every gesture entry's summary reads None.
        for (String key : new String[]{"key_gesture_single_tap", "key_gesture_double_tap", "key_gesture_fast_tap"})
            assertEquals("None", main.findPreference(key).getSummary());
        assertNotNull(main.findPreference("key_profiles"));
        assertNotNull(main.findPreference("key_about"));
        assertNotNull(main.findPreference("key_help"));
    }

    @Test
    public void gestureEntryListsEveryActionAndStoresTheTickedOne() {
        MainActivity activity = launchMain(new Intent());
        GestureActionsFragment actions = openGesture(activity, "key_gesture_single_tap");

        assertEquals("Single tap", activity.getTitle());
        // A new list has only "none" ticked.
        assertTrue(option(actions, "none").isChecked());
        // Walks the default settings in order: each GestureHeader must match a category on screen
        // by title, and each setting after it must sit in that category with the same title and an
        // icon.
        PreferenceGroup group = null;
        for (GestureSetting2 setting : GestureSetting2.getDefaultSettings(activity)) {
            if (setting instanceof GestureHeader) {
                // Resetting group to null means a header with no matching category fails the
                // assert below instead of quietly reusing the previous group.
                group = null;
                for (int i = 0; i < actions.getPreferenceScreen().getPreferenceCount(); i++)
                    if (setting.getDisplayName().equals(actions.getPreferenceScreen().getPreference(i).getTitle()))
                        group = (PreferenceGroup) actions.getPreferenceScreen().getPreference(i);
                assertNotNull(setting.getDisplayName(), group);
            } else {
                Preference preference = group.findPreference(setting.getKey());
                assertEquals(setting.getDisplayName(), preference.getTitle());
                assertNotNull(preference.getIcon());
            }
        }

        // Ticking back after home leaves only back ticked, so the options act as a single choice,
        // and the stored value is the option's key.
        click(actions, "home");
        click(actions, "back");
        assertTrue(option(actions, "back").isChecked());
        assertFalse(option(actions, "home").isChecked());
        assertFalse(option(actions, "none").isChecked());
        assertEquals("back", prefs().getString("key_gesture_single_tap", null));

        // Going up returns to the main screen, whose summary shows the chosen action's display
        // name, and the title reverts.
        activity.onSupportNavigateUp();
        idle();
        assertEquals("Back", top(activity).findPreference("key_gesture_single_tap").getSummary());
        assertEquals("Fingerprint Gestures", activity.getTitle());
    }

    @Test
    public void untickingTheOnlyOptionLeavesNone() {
        MainActivity activity = launchMain(new Intent());
        GestureActionsFragment actions = openGesture(activity, "key_gesture_double_tap");

        // Unticking the only ticked option re-ticks "none" and stores "none" rather than removing
        // the key.
        click(actions, "torch");
        click(actions, "torch");

        assertFalse(option(actions, "torch").isChecked());
        assertTrue(option(actions, "none").isChecked());
        assertEquals("none", prefs().getString("key_gesture_double_tap", null));
    }

    @Test
    public void unknownStoredActionFallsBackToNone() {
        // An unknown stored action is shown as None and has been rewritten to "none" by the time
        // its list is open.
        prefs().edit().putString("key_gesture_fast_tap", "no_such_action").commit();
        MainActivity activity = launchMain(new Intent());

        assertEquals("None", top(activity).findPreference("key_gesture_fast_tap").getSummary());
        GestureActionsFragment actions = openGesture(activity, "key_gesture_fast_tap");
        assertTrue(option(actions, "none").isChecked());
        assertEquals("none", prefs().getString("key_gesture_fast_tap", null));
    }

    @Test
    public void anotherActionClearsTheAppAndShortcutTargets() {
        // The ":app" key and the shortcut icon keys all use the gesture's key as their prefix.
        prefs().edit().putString("key_gesture_single_tap", "app").putString("key_gesture_single_tap:app", "com.example")
                .putString("key_gesture_single_tap:app_shortcut:icon_resource:package", "com.example")
                .putString("key_gesture_single_tap:app_shortcut:icon_resource:resource", "com.example:drawable/icon").commit();
        MainActivity activity = launchMain(new Intent());
        GestureActionsFragment actions = openGesture(activity, "key_gesture_single_tap");
        assertTrue(option(actions, "app").isChecked());
        assertEquals("com.example", prefs().getString("key_gesture_single_tap:app", null));

        // Picking another action removes every one of those prefixed keys for this gesture.
        click(actions, "search");

        assertEquals("search", prefs().getString("key_gesture_single_tap", null));
        assertNull(prefs().getString("key_gesture_single_tap:app", null));
        assertNull(prefs().getString("key_gesture_single_tap:app_shortcut:icon_resource:package", null));
        assertNull(prefs().getString("key_gesture_single_tap:app_shortcut:icon_resource:resource", null));
    }

    @Test
    public void appOptionStoresThePickedApp() throws Exception {
        MainActivity activity = launchMain(new Intent());
        GestureActionsFragment actions = openGesture(activity, "key_gesture_single_tap");

        click(actions, "app");
        // The app picker shows up as a dialog some time after the click, so the test polls for it
        // rather than reading it straight away.
        AlertDialog picker = awaitDialog(AlertDialog.class);
        // The test expects this app at position 0, and a click on that row stores its package and
        // shows its label as the summary.
        assertEquals("Fingerprint Gestures", picker.getListView().getAdapter().getItem(0).toString());
        picker.getListView().performItemClick(null, 0, 0);
        idle();

        assertEquals("app", prefs().getString("key_gesture_single_tap", null));
        assertEquals(activity.getPackageName(), prefs().getString("key_gesture_single_tap:app", null));
        assertTrue(option(actions, "app").isChecked());
        assertEquals("Fingerprint Gestures", option(actions, "app").getSummary());
    }

    @Test
    public void shortcutOptionStoresTheShortcutThatComesBack() throws Exception {
        ComponentName creator = new ComponentName("com.example.notes", "com.example.notes.NoteShortcut");
        // Registers an activity that answers ACTION_CREATE_SHORTCUT so the shortcut picker has one
        // entry to offer.
        shadowOf(Host.app().getPackageManager()).addActivityIfNotPresent(creator);
        shadowOf(Host.app().getPackageManager()).addIntentFilterForActivity(creator, new IntentFilter(Intent.ACTION_CREATE_SHORTCUT));
        MainActivity activity = launchMain(new Intent());
        GestureActionsFragment actions = openGesture(activity, "key_gesture_double_tap");

        click(actions, "app_shortcut");
        AlertDialog picker = awaitDialog(AlertDialog.class);
        picker.getListView().performItemClick(null, 0, 0);
        idle();
        // Picking the entry starts the creator activity for a result, and the result is then sent
        // back to that same request.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(creator, request.getComponent());

        Intent shortcut = new Intent(Intent.ACTION_VIEW).setClassName("com.example.notes", "com.example.notes.Note");
        // The returned shortcut intent is stored as toUri(0) under the gesture's
        // ":app_shortcut:uri" key, and the shortcut's name becomes the summary.
        Intent result = new Intent().putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcut).putExtra(Intent.EXTRA_SHORTCUT_NAME, "Shopping list");
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
        idle();

        assertEquals("app_shortcut", prefs().getString("key_gesture_double_tap", null));
        assertEquals(shortcut.toUri(0), prefs().getString("key_gesture_double_tap:app_shortcut:uri", null));
        assertTrue(option(actions, "app_shortcut").isChecked());
        assertEquals("Shopping list", option(actions, "app_shortcut").getSummary());
    }

    @Test
    public void profilesAboutAndHelpOpenAndGoBackUp() {
        MainActivity activity = launchMain(new Intent());

        // Profiles opens as a fragment inside MainActivity, so up goes back to the main fragment;
        // About and Help start their own activities instead.
        click(top(activity), "key_profiles");
        assertTrue(top(activity) instanceof ProfilesFragment);
        assertEquals("Profiles", activity.getTitle());
        activity.onSupportNavigateUp();
        idle();
        assertTrue(top(activity) instanceof MainPreferenceFragment);

        click(top(activity), "key_about");
        assertUpGoesBack(shadowOf(activity).getNextStartedActivity(), AboutActivity.class);
        click(top(activity), "key_help");
        assertUpGoesBack(shadowOf(activity).getNextStartedActivity(), HelpActivity.class);
    }

    /**
     * Checks that the started screen shows an up arrow and that pressing up finishes it.
     */
    private static void assertUpGoesBack(Intent intent, Class<? extends AppCompatActivity> expected) {
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        AppCompatActivity screen = Robolectric.buildActivity(expected, intent).setup().get();
        idle();
        assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        screen.onSupportNavigateUp();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void accessibilityDialogLeadsToTheSettingsUnlessConnected() {
        MainActivity activity = launchMain(new Intent().putExtra("showAccessibilityDialog", true));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The positive button opens the system accessibility settings.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // Clearing the latest dialog means the null check below sees only what the second launch
        // shows; with the service connected, no dialog appears.
        ShadowDialog.reset();
        MyAccessibilityService.connected = true;
        launchMain(new Intent().putExtra("showAccessibilityDialog", true));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void iconTouchPanelExtraOpensThatButtonsActionList() {
        // The extras open the action list for the given key directly, and an action ticked there
        // is stored under that key.
        MainActivity activity = launchMain(new Intent().putExtra("showIconTouchPanel", true)
                .putExtra("iconTouchPanelKey", "key_icon_touch_panel_3").putExtra("iconTouchPanelCount", 3));
        GestureActionsFragment actions = (GestureActionsFragment) top(activity);
        assertEquals("Icon touch panel 3", activity.getTitle());

        click(actions, "torch");

        assertEquals("torch", prefs().getString("key_icon_touch_panel_3", null));
    }

    @Test
    public void mainSwitchIsLockedOffWithoutAFingerprintApi() {
        // With no finger enrolled, detection finds no API, so the switch is disabled and unchecked
        // even though true is stored.
        prefs().edit().putBoolean("key_enable_fingerprint_gestures", true).commit();
        SwitchPreference locked = (SwitchPreference) top(launchMain(new Intent())).findPreference("key_enable_fingerprint_gestures");
        assertFalse(locked.isEnabled());
        assertFalse(locked.isChecked());

        enrolFinger();
        // The stored API is removed so detection runs again and finds the newly enrolled finger,
        // which unlocks the switch.
        prefs().edit().remove("key_fingerprint_api").commit();
        SwitchPreference open = (SwitchPreference) top(launchMain(new Intent())).findPreference("key_enable_fingerprint_gestures");
        assertTrue(open.isEnabled());
    }
}
