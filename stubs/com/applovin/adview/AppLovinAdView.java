// Stand-in for the AppLovin SDK's banner view: plain, a blank view; a load answers a blank ad,
// posted to the main Looper.
package com.applovin.adview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;

public class AppLovinAdView extends View {
    private AppLovinAdLoadListener loadListener = null;

    public AppLovinAdView(AppLovinAdSize size, Context context) {
        super(context);
    }

    public void setAdLoadListener(AppLovinAdLoadListener listener) {
        this.loadListener = listener;
    }

    /**
     * Every load succeeds here, never calling failedToReceiveAd, unlike the AppLovin SDK, whose
     * network loads can fail.
     */
    public void loadNextAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (loadListener != null)
                    loadListener.adReceived(new AppLovinAd() {
                    });
            }
        });
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
        loadListener = null;
    }
}
