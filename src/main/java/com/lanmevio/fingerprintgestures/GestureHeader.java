package com.lanmevio.fingerprintgestures;

/**
 * A group title among the default gesture settings; it has no key and is never chosen.
 */
public class GestureHeader extends GestureSetting2 {

    public GestureHeader(String displayName) {
        super(null, displayName, null, 0, true);
    }
}
