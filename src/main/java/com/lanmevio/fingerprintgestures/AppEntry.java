package com.lanmevio.fingerprintgestures;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

/**
 * An entry of the app and shortcut pickers: its name, and the package or activity it opens.
 */
public class AppEntry {
    private final String name;
    private String action;
    private ActivityInfo activityInfo;

    public AppEntry(String name, String packageName) {
        this.name = name;
        this.action = packageName;
    }

    public AppEntry(String name, ActivityInfo activityInfo) {
        this.name = name;
        this.activityInfo = activityInfo;
    }

    public String getName() {
        return name;
    }

    public String getAction() {
        return action;
    }

    public ActivityInfo getActivityInfo() {
        return activityInfo;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * The label of an installed package; the package name itself when it is not installed.
     */
    public static String getAppLabel(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        try {
            return String.valueOf(packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, 0)));
        } catch (Exception e) {
            return packageName;
        }
    }
}
