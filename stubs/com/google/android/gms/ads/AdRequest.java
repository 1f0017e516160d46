// Stand-in for the Google Mobile Ads service, which can't be had here. Members carry the names that
// the app calls them by. Every ad it loads is a placeholder, so test devices change nothing.
package com.google.android.gms.ads;

public class AdRequest {
    /** The test device id that CustomAdView adds: the stand-in's own, as its loads are all placeholders. */
    public static final String DEVICE_ID_EMULATOR = "STAND_IN_TEST_DEVICE";

    public static class Builder {

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
