// Stand-in for the Samsung Pass SDK's fingerprint reader (a device that can't be had here): it holds
// one identify session at a time; the sensor's touches reach the session's listener.
package com.samsung.android.sdk.pass;

import android.content.Context;

public class SpassFingerprint {

    public interface IdentifyListener {
        void onFinished(int eventStatus);

        void onReady();

        void onStarted();

        void onCompleted();
    }

    private IdentifyListener listener;

    public SpassFingerprint(Context context) {
    }

    public void startIdentify(IdentifyListener listener) {
        if (this.listener != null)
            throw new IllegalStateException("Identify request is already in progress.");
        this.listener = listener;
    }

    public void cancelIdentify() {
        if (listener == null)
            throw new IllegalStateException("No identify request is in progress.");
        listener = null;
    }
}
