package com.lanmevio.fingerprintgestures.ui;

import android.preference.PreferenceFragment;

/**
 * The preference screens of the secondary activities.
 */
public class BasePreferenceFragment extends PreferenceFragment {
}
