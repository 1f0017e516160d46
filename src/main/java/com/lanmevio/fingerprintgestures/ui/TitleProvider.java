package com.lanmevio.fingerprintgestures.ui;

/**
 * A fragment whose title the action bar shows while it is on top.
 */
public interface TitleProvider {
    String getFragmentTitle();
}
