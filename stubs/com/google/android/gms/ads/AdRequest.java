// Stand-in for the Google Mobile Ads service, which can't be had here. Members carry the names that
// the app calls them by. Every ad it loads is a placeholder, so test devices change nothing.
package com.google.android.gms.ads;

public class AdRequest {
    /** The emulator's test device id. */
    public static final String a = "B3EEABB8EE11C2BE770B684D95219ECB";

    public static class Builder {

        /** addTestDevice */
        public Builder b(String deviceId) {
            return this;
        }

        /** build */
        public AdRequest a() {
            return new AdRequest();
        }
    }
}
