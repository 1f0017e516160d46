package com.lanmevio.fingerprintgestures;

/**
 * Styleables of the app's custom views.
 */
public class AttributeIds {

    public static class Styleables {
        /**
         * CustomAdView's attributes: 0 adSize, 1 adSizes, 2 adUnitId.
         */
        public static final int[] AdsAttrs = R.styleable.AdsAttrs;
    }
}
