package com.lanmevio.fingerprintgestures;

import android.content.Context;
import android.os.Build;

import java.util.ArrayList;

/**
 * An action that a gesture can run, as the action lists, the about screen and the icon touch panel
 * show it. getDefaultSettings starts with a header, and its keys are those that
 * FingerprintService.performGesture runs, "none" aside.
 */
public class GestureSetting2 {
    private final String key, displayName, description;
    private final int iconRes;
    private final boolean enabled;

    public GestureSetting2(String key, String displayName, String description, int iconRes, boolean enabled) {
        this.key = key;
        this.displayName = displayName;
        this.description = description;
        this.iconRes = iconRes;
        this.enabled = enabled;
    }

    public String getKey() {
        return key;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDescription() {
        return description;
    }

    public int getIconRes() {
        return iconRes;
    }

    /**
     * False where the service skips the action on this Android version.
     */
    public boolean isEnabled() {
        return enabled;
    }

    public static ArrayList<GestureSetting2> getDefaultSettings(Context context) {
        boolean nougat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
        String root = context.getString(R.string.root);
        ArrayList<GestureSetting2> settings = new ArrayList<>();
        settings.add(new GestureHeader(context.getString(R.string.navigation)));
        settings.add(action(context, "back", R.string.back, null, R.drawable.ic_action_back, true));
        settings.add(action(context, "home", R.string.home, null, R.drawable.ic_action_home, true));
        settings.add(action(context, "recent_apps", R.string.recent_apps, null, R.drawable.ic_action_recent_apps, true));
        settings.add(action(context, "switch_to_last_app", R.string.switch_to_last_app, null, R.drawable.ic_action_switch_to_last_app, nougat));
        settings.add(action(context, "toggle_split_screen", R.string.toggle_split_screen, null, R.drawable.ic_action_toggle_split_screen, nougat));
        settings.add(action(context, "power_button_menu", R.string.power_button_menu, null, R.drawable.ic_action_power_button_menu, true));
        settings.add(new GestureHeader(context.getString(R.string.notifications)));
        settings.add(action(context, "open_notifications_panel", R.string.open_notifications_panel, null, R.drawable.ic_action_open_notifications_panel, true));
        settings.add(action(context, "toggle_notifications_panel", R.string.toggle_notifications_panel, null, R.drawable.ic_action_toggle_notifications_panel, true));
        settings.add(action(context, "open_quick_settings", R.string.open_quick_settings, null, R.drawable.ic_action_open_quick_settings, true));
        settings.add(action(context, "toggle_quick_settings", R.string.toggle_quick_settings, null, R.drawable.ic_action_toggle_quick_settings, true));
        settings.add(new GestureHeader(context.getString(R.string.apps)));
        settings.add(action(context, "app", R.string.app, null, R.drawable.ic_action_app, true));
        settings.add(action(context, "app_shortcut", R.string.app_shortcut, null, R.drawable.ic_open_in_new_black_24dp, true));
        settings.add(action(context, "icon_touch_panel", R.string.icon_touch_panel, null, R.drawable.ic_action_icon_touch_panel, true));
        settings.add(action(context, "search", R.string.search, null, R.drawable.ic_action_search, true));
        settings.add(new GestureHeader(context.getString(R.string.media)));
        settings.add(action(context, "play_pause", R.string.play_pause, null, R.drawable.ic_action_play_pause, true));
        settings.add(action(context, "skip_to_next", R.string.skip_to_next, null, R.drawable.ic_action_skip_to_next, true));
        settings.add(action(context, "skip_to_previous", R.string.skip_to_previous, null, R.drawable.ic_action_skip_to_previous, true));
        settings.add(new GestureHeader(context.getString(R.string.device)));
        settings.add(action(context, "torch", R.string.torch, null, R.drawable.ic_action_torch, true));
        settings.add(action(context, "auto_rotate", R.string.auto_rotate, null, R.drawable.ic_action_auto_rotate, true));
        settings.add(action(context, "toggle_ringer_mode", R.string.toggle_ringer_mode, null, R.drawable.ic_action_toggle_ringer_mode, true));
        settings.add(new GestureHeader(root));
        settings.add(action(context, "sleep", R.string.sleep, root, R.drawable.ic_action_sleep, true));
        settings.add(action(context, "screenshot", R.string.screenshot, root, R.drawable.ic_action_screenshot, true));
        settings.add(action(context, "assistant", R.string.assistant, root, R.drawable.ic_action_assistant, true));
        settings.add(action(context, "headsethook", R.string.headsethook, root, R.drawable.ic_action_headsethook, true));
        settings.add(action(context, "scroll_up", R.string.scroll_up, root, R.drawable.ic_action_scroll_up, true));
        settings.add(action(context, "scroll_down", R.string.scroll_down, root, R.drawable.ic_action_scroll_down, true));
        return settings;
    }

    private static GestureSetting2 action(Context context, String key, int nameRes, String description, int iconRes, boolean enabled) {
        return new GestureSetting2(key, context.getString(nameRes), description, iconRes, enabled);
    }

    /**
     * The keys of settings in their own order, null for a header, so that an index into one is an
     * index into the other.
     */
    public static ArrayList<String> getKeys(ArrayList<GestureSetting2> settings) {
        ArrayList<String> keys = new ArrayList<>(settings.size());
        for (GestureSetting2 setting : settings)
            keys.add(setting.getKey());
        return keys;
    }
}
