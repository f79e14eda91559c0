// Stand-in for the Yandex Mobile Ads SDK's InterstitialAd: plain, no network work. A load answers
// loaded, or an error when no ad unit is set; a show reports the ad shown and then dismissed.
// Callbacks are posted to the main Looper and go to the listener set at that time.
package com.yandex.mobile.ads.interstitial;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;

public class InterstitialAd {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String adUnitId = null;
    private InterstitialAdEventListener listener = null;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setInterstitialAdEventListener(InterstitialAdEventListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        handler.post(new Runnable() {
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

    /**
     * Shows nothing. The SDK opens a full-screen ad, while this reports shown and then dismissed
     * at once.
     */
    public void show() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) return;
                listener.onAdShown();
                listener.onAdDismissed();
            }
        });
    }
}
