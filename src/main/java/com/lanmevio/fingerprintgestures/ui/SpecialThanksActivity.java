package com.lanmevio.fingerprintgestures.ui;

import android.os.Bundle;

import com.lanmevio.fingerprintgestures.R;

public class SpecialThanksActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_special_thanks);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
}
