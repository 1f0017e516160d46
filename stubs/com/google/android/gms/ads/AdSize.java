// Stand-in for the Google Mobile Ads service, which can't be had here. Members carry the names that
// the app calls them by.
package com.google.android.gms.ads;

public class AdSize {
    /** The screen's width, 50 dp high. */
    public static final AdSize SMART_BANNER = new AdSize(50);

    final int height;

    AdSize(int height) {
        this.height = height;
    }
}
