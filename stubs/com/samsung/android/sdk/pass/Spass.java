// Stand-in for the Samsung Pass SDK (a device SDK that can't be had here): it answers from the
// device it runs on, a Samsung one with a fingerprint sensor being the only supported kind.
package com.samsung.android.sdk.pass;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class Spass {
    public static final int DEVICE_FINGERPRINT = 0;

    private Context context;

    public void initialize(Context context) throws SsdkUnsupportedException {
        if (!Build.MANUFACTURER.equalsIgnoreCase("samsung"))
            throw new SsdkUnsupportedException("This is not a Samsung device.");
        this.context = context;
    }

    public boolean isFeatureEnabled(int type) {
        if (context == null)
            throw new IllegalStateException("Spass is not initialized.");
        return type == DEVICE_FINGERPRINT && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_FINGERPRINT);
    }
}
