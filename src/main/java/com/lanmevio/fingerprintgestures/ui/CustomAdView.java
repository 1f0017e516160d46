/*
 * Shows a banner ad, or a view inviting the user to donate in its place. The constructor inflates
 * custom_adview and reads adSize and adUnitId from the AdsAttrs XML attributes. loadAd does the
 * setup only once. It checks premium status, finds adViewLayout and premiumView in the root view
 * and creates the AdView. Then it either requests an ad or hides the whole view. resume, pause,
 * destroy and hideAd pass through to the AdView and do nothing before loadAd has created it.
 */
package com.lanmevio.fingerprintgestures.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.lanmevio.fingerprintgestures.AdsConfig;
import com.lanmevio.fingerprintgestures.PremiumCheck;
import com.lanmevio.fingerprintgestures.R;
import com.lanmevio.fingerprintgestures.util.CrashReporter;
import com.lanmevio.fingerprintgestures.util.IntentLauncher;

public class CustomAdView extends FrameLayout {

    private final String adSize;
    private final String adUnitId;
    /**
     * loadAd casts this to Activity, so the view must be created with an Activity context.
     */
    private final Context context;

    private AdView adView;

    private FrameLayout adViewLayout;
    private View premiumView;

    private boolean premium = false;

    public CustomAdView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        // loadAd later finds adViewLayout and premiumView through the root view, so they must be
        // in the window's hierarchy by then.
        addView(inflate(context, R.layout.custom_adview, null));

        TypedArray styledAttributes = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.AdsAttrs,
                0, 0);

        try {
            // Either value is null when the attribute is missing from XML.
            adSize = styledAttributes.getString(R.styleable.AdsAttrs_adSize);
            adUnitId = styledAttributes.getString(R.styleable.AdsAttrs_adUnitId);
        } finally {
            // The attribute values are already copied into strings, so the array can be recycled.
            styledAttributes.recycle();
        }


    }

    public void loadAd() {

        // This guard makes setup run only on the first call; later calls do nothing, even if
        // premium status has changed.
        if (adView == null) {

            AdsConfig adsConfig = new AdsConfig(context, AdsConfig.getActivityConfig((Activity) context), true);
            // This overwrites any value set earlier through setPremium.
            premium = PremiumCheck.isPremium(adsConfig);

            adViewLayout = (FrameLayout) getRootView().findViewById(R.id.adViewLayout);
            premiumView = getRootView().findViewById(R.id.premiumView);

            adView = new AdView(context);
            adView.setAdUnitId(adUnitId);
            // Only the exact string "SMART_BANNER" gives a size; any other value passes null.
            adView.setAdSize("SMART_BANNER".equals(adSize) ? AdSize.SMART_BANNER : null);
            adView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            adViewLayout.addView(adView);

            premiumView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (context != null) {
                        // Tapping the donate view opens AboutActivity with the extra that makes it
                        // show the donate dialog at once.
                        IntentLauncher.launch(context, new Intent(context, AboutActivity.class).putExtra("showDonateDialog", true));
                    }
                }
            });


            if (!premium) {
                MobileAds.initialize(context, adUnitId);


                // Shows the ad area and hides the donate view before the request is sent.
                setVisibility(VISIBLE);
                adViewLayout.setVisibility(VISIBLE);
                adView.setVisibility(VISIBLE);
                premiumView.setVisibility(GONE);


                AdRequest.Builder builder = new AdRequest.Builder();

                // Devices listed here receive test ads; apart from the emulator, their ids come
                // from string resources.
                builder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);

                String testDeviceDogFoodS2 = context.getString(R.string.test_device_1);
                String testDeviceGalaxyS8Oreo = context.getString(R.string.test_device_2);
                String testDeviceGalaxyS8Nougat = context.getString(R.string.test_device_3);

                builder.addTestDevice(testDeviceDogFoodS2);
                builder.addTestDevice(testDeviceGalaxyS8Oreo);
                builder.addTestDevice(testDeviceGalaxyS8Nougat);

                AdRequest adRequest = builder.build();

                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        // premium is checked again when the ad arrives, so a setPremium(true) made
                        // during the request leaves the views as they are.
                        if (!premium) {
                            setVisibility(VISIBLE);
                            adViewLayout.setVisibility(VISIBLE);
                            adView.setVisibility(VISIBLE);
                            premiumView.setVisibility(GONE);
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                        // 3: no fill, 0: internal error
                        if (errorCode != 3 && errorCode != 0) {
                            adView.setVisibility(INVISIBLE);
                            premiumView.setVisibility(VISIBLE);
                        }
                    }

                });

                try {

                    // A failure is printed and reported instead of propagating to the caller.
                    adView.loadAd(adRequest);

                } catch (Exception e) {
                    e.printStackTrace();
                    CrashReporter.reportCrash(new Exception("Error loading the AdRequest!", e));
                }

            } else {

                // Premium users get the whole view collapsed; no ad is requested and MobileAds is
                // not initialised.
                setVisibility(GONE);
                adViewLayout.setVisibility(GONE);
            }
        }
    }

    public void hideAd() {
        // After destroy the adView stays non-null, so loadAd will not rebuild it, and resume and
        // pause still call it.
        if (adView != null && adViewLayout != null) {
            setVisibility(GONE);
            adViewLayout.setVisibility(GONE);

            adView.destroy();
            adView.setVisibility(GONE);
        }
    }


    public void resume() {
        if (adView != null) {
            adView.resume();
        }
    }

    public void pause() {
        if (adView != null) {
            adView.pause();
        }
    }

    public void destroy() {
        if (adView != null) {
            adView.destroy();
        }
    }

    /**
     * Only the onAdLoaded check reads this after setup; a value set before the first loadAd is
     * replaced there.
     */
    public void setPremium(boolean premium) {
        this.premium = premium;
    }
}
