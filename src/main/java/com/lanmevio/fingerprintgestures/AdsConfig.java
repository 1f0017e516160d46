package com.lanmevio.fingerprintgestures;

import android.app.Activity;
import android.content.Context;

/**
 * What the ad banner hands to PremiumCheck: the context whose billing records are read. The
 * activity's configuration and the ads flag are given by the banner, and decide nothing here.
 */
public class AdsConfig {
    private final Context context;

    public AdsConfig(Context context, String activityConfig, boolean adsEnabled) {
        this.context = context.getApplicationContext();
    }

    public static String getActivityConfig(Activity activity) {
        return activity.getClass().getName();
    }

    public Context getContext() {
        return context;
    }
}
