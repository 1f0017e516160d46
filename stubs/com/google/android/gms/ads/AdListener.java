// Stand-in for the Google Mobile Ads service, which can't be had here. Members carry the names that
// the app calls them by.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    /** 0 internal error, 1 invalid request, 2 network error, 3 no fill. */
    public void onAdFailedToLoad(int errorCode) {
    }
}
