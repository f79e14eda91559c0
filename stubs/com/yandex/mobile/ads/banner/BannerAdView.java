// Stand-in for the Yandex Mobile Ads SDK's BannerAdView: plain, a blank view. A load answers
// loaded, or an error when no ad unit is set, posted to the main Looper.
package com.yandex.mobile.ads.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;

public class BannerAdView extends View {
    private String adUnitId = null;
    private BannerAdEventListener listener = null;

    public BannerAdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setBannerAdEventListener(BannerAdEventListener listener) {
        this.listener = listener;
    }

    /**
     * Unlike the SDK, which fetches an ad over the network, this only checks the ad unit id and
     * then reports loaded.
     */
    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) return;
                if (adUnitId == null || adUnitId.isEmpty())
                    listener.onAdFailedToLoad(new AdRequestError(1, "Ad unit id is empty"));
                else
                    listener.onAdLoaded();
            }
        });
    }

    public void destroy() {
        listener = null;
    }
}
