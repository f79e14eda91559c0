// Stand-in for the myTarget SDK's InterstitialAd: plain, no network work. A load answers loaded
// (or no ad for slot 0), a show reports the ad displayed and then dismissed, posted to the main
// Looper. Its listener's methods do nothing unless overridden.
package com.my.target.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int slotId;
    private InterstitialAdListener listener = null;

    public interface InterstitialAdListener {
        default void onLoad(InterstitialAd ad) {
        }

        default void onNoAd(String reason, InterstitialAd ad) {
        }

        default void onDisplay(InterstitialAd ad) {
        }

        default void onDismiss(InterstitialAd ad) {
        }
    }

    public InterstitialAd(int slotId, Context context) {
        this.slotId = slotId;
    }

    public void setListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    /**
     * Only slot 0 gives onNoAd here; the myTarget SDK fetches the ad over the network and can
     * report no ad for any slot.
     */
    public void load() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) return;
                if (slotId == 0)
                    listener.onNoAd("No ad", InterstitialAd.this);
                else
                    listener.onLoad(InterstitialAd.this);
            }
        });
    }

    public void show() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) return;
                listener.onDisplay(InterstitialAd.this);
                listener.onDismiss(InterstitialAd.this);
            }
        });
    }

    public void destroy() {
        listener = null;
    }
}
