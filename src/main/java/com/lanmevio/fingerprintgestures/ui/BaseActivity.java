package com.lanmevio.fingerprintgestures.ui;

import android.support.v7.app.AppCompatActivity;

/**
 * A secondary screen: the Up arrow that its fragment turns on goes back.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
