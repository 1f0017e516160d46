// Stand-in for the Google Mobile Ads service, which can't be had here. Members carry the names that
// the app calls them by.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    static String applicationId;

    public static void initialize(Context context, String applicationId) {
        MobileAds.applicationId = applicationId;
    }
}
