// Stand-in for the Firebase crash-report service, which can't be had here: a report goes to the log.
package com.google.firebase.crash;

import android.util.Log;

public class FirebaseCrash {

    /** Reports the throwable. */
    public static void report(Throwable throwable) {
        Log.e("FirebaseCrash", "Reported", throwable);
    }
}
