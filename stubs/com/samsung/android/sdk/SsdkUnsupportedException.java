// Stand-in for the Samsung device SDK, which can't be had here: thrown where the device is not a
// Samsung one.
package com.samsung.android.sdk;

public class SsdkUnsupportedException extends Exception {

    public SsdkUnsupportedException(String message) {
        super(message);
    }
}
