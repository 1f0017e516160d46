package com.lanmevio.fingerprintgestures;

import com.anjlab.android.iab.v3.BillingProcessor;

/**
 * Premium means a donation that the billing library has on record; nothing else grants it.
 */
public class PremiumCheck {
    private static final String[] PRODUCT_IDS = {"donate_option_1", "donate_option_2", "donate_option_3", "donate_option_4"};

    public static boolean isPremium(AdsConfig adsConfig) {
        // Made without binding the billing service: isPurchased reads the library's own records.
        BillingProcessor billingProcessor = BillingProcessor.newBillingProcessor(adsConfig.getContext(), null, null);
        try {
            for (String productId : PRODUCT_IDS) {
                if (billingProcessor.isPurchased(productId))
                    return true;
            }
            return false;
        } finally {
            billingProcessor.release();
        }
    }
}
