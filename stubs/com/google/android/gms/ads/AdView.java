// Stand-in for the Google Mobile Ads service, which can't be had here: a loaded ad is a plain
// placeholder banner; no network is asked. Members carry the names that the app calls them by.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {
    private static final String TAG = "AdView";
    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        if (adSize == null || adUnitId == null)
            throw new IllegalStateException("The ad size and ad unit ID must be set before loadAd is called.");
        if (MobileAds.applicationId == null || adUnitId.isEmpty()) {
            if (adListener != null)
                adListener.onAdFailedToLoad(1);
            return;
        }
        // Unlike the real AdView, which requests an ad over the network, this stub at once adds a
        // grey "Ad" text banner, sized in pixels from the ad size's dp height, and reports the ad
        // as loaded.
        removeAllViews();
        TextView banner = new TextView(getContext());
        banner.setText("Ad");
        banner.setGravity(Gravity.CENTER);
        banner.setTextColor(Color.BLACK);
        banner.setBackgroundColor(Color.LTGRAY);
        int height = (int) (adSize.height * getResources().getDisplayMetrics().density);
        addView(banner, new LayoutParams(LayoutParams.MATCH_PARENT, height));
        if (adListener != null)
            adListener.onAdLoaded();
    }

    public void resume() {
        Log.i(TAG, "resume");
    }

    public void pause() {
        Log.i(TAG, "pause");
    }

    public void destroy() {
        removeAllViews();
        Log.i(TAG, "destroy");
    }
}
