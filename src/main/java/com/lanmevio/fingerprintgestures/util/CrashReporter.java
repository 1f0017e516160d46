/*
 * Forwards a throwable to Firebase Crash Reporting as a non-fatal report.
 */
package com.lanmevio.fingerprintgestures.util;

import com.google.firebase.crash.FirebaseCrash;

public class CrashReporter {

    public static void reportCrash(Throwable t) {
        FirebaseCrash.report(t);
    }
}
