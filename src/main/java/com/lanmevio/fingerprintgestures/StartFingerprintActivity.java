/*
 * Short-lived, invisible launcher that starts FingerprintService with the "fingerprintSDK" extra
 * and closes when the service broadcasts FINISH_ACTIVITY. It closes without a transition
 * animation. A missing extra (-1) makes it detect the API with FingerprintApiDetector. An API of 0
 * finishes at once without starting the service or registering a receiver.
 */
package com.lanmevio.fingerprintgestures;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.lanmevio.fingerprintgestures.util.FingerprintApiDetector;

public class StartFingerprintActivity extends Activity {

    private BroadcastReceiver finishReceiver;

    private BroadcastReceiver createFinishReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
                overridePendingTransition(0, 0);
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int fingerprintApi = getIntent().getIntExtra("fingerprintSDK", -1);
        if (fingerprintApi == -1)
            fingerprintApi = FingerprintApiDetector.getFingerprintApi(this);
        if (fingerprintApi == 0) {
            finish();
            return;
        }
        
        finishReceiver = createFinishReceiver();
        registerReceiver(finishReceiver, new IntentFilter("FINISH_ACTIVITY"));

        Intent i = new Intent(this, FingerprintService.class);
        i.putExtra("fingerprintSDK", fingerprintApi);
        startService(i);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers the early finish for API 0, where no receiver was registered, so
        // unregistering it would fail.
        if (finishReceiver != null) {
            unregisterReceiver(finishReceiver);
            finishReceiver = null;
        }
    }
}
