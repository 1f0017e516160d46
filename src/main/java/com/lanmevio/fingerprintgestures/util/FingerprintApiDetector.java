/*
 * Picks which fingerprint API the app uses and caches the result as a string under
 * "key_fingerprint_api" in the default shared preferences. getFingerprintApi accepts only a cached
 * "1" or "2". Any other value, whether missing, empty, non-numeric or "-1", triggers
 * detectFingerprintApi, and the result is written back with a synchronous commit. Because -1 is
 * stored too, an unsupported device is detected again on every call.
 */
package com.lanmevio.fingerprintgestures.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;

import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.pass.Spass;

public class FingerprintApiDetector {

    // Result values: 1 = support library fingerprint API, 2 = Samsung Pass, -1 = unsupported
    public static int getFingerprintApi(Context context) {
        int api = -1;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final String key_api = preferences.getString("key_fingerprint_api", null);

        if (key_api == null || key_api.isEmpty()) {
            api = -1;
        } else {
            try {
                api = Integer.parseInt(key_api);

                if (api != 1 && api != 2) {
                    api = -1;
                }
            } catch (Exception ignored) {
                api = -1;
            }
        }

        if (api == -1) {
            api = detectFingerprintApi(context);
            preferences.edit().putString("key_fingerprint_api", String.valueOf(api)).commit();
        }

        return api;
    }

    private static int detectFingerprintApi(Context context) {
        int api;
        FingerprintManagerCompat fingerprintManagerCompat = FingerprintManagerCompat.from(context);

        // The support library wins: enrolled fingerprints give 1 without touching Samsung Pass.
        // Otherwise, when the manufacturer matches "samsung" in any case, Pass is initialized and
        // gives 2 if it reports the fingerprint feature. SDK exceptions leave the result at -1.
        if (fingerprintManagerCompat.hasEnrolledFingerprints()) {
            api = 1;
        } else {
            api = -1;

            if (Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
                try {
                    Spass spass = new Spass();
                    spass.initialize(context);

                    if (spass.isFeatureEnabled(Spass.DEVICE_FINGERPRINT)) {
                        api = 2;
                    }

                } catch (SsdkUnsupportedException | UnsupportedOperationException ignored) {
                }
            }
        }

        return api;
    }

}
