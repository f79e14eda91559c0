/*
 * Decides which interstitial to show next, alternating between the app's own interstitials and a
 * rotating list of network ad slots of types 1 to 4. The own interstitials come from a JSON config
 * and are shown in the Interstitial activity. advance() picks the source and loadAd() fetches it;
 * the SDK callbacks mark the current AdSlot loaded or failed, move position on after a failure,
 * and call scheduleNext() when an ad closes. scheduleNext() either waits delaySeconds on a
 * CountdownTimer or advances at once. Callers check canShow() before show(), and outcomes are
 * reported through InterstitialListener, with type -1 standing for the own interstitials.
 */
package com.network.ads;

import common.AdUtils;
import common.TransitionAnim;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;
import com.google.android.gms.ads.MobileAds;
import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.interstitial.InterstitialAd;
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener;

import app.ads.core.AdDismissListener;
import app.ads.core.AdRequestParams;
import app.ads.core.ErrorResponse;

import interstitial.AdLoadCallback;
import interstitial.LoadableAd;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives finish events from CountdownTimer and screen-on events from InterstitialReceiver; both
 * paths end in advance().
 */
public class InterstitialController implements CountdownTimer.TickListener, InterstitialReceiver.ReceiverListener {
    private final Context context;
    private InterstitialListener listener = null;
    /**
     * The loaded type-1 ad; it is null until LoadableAd.load succeeds, and it is cleared again on
     * failure, dismissal or release.
     */
    private LoadableAd loadedAd = null;
    /**
     * One SDK object per network type, created by addSlot() and reused for every load of that
     * type; show() and loadAd() use the object of the current slot type without a null check,
     * except type 1 in show().
     */
    private com.yandex.mobile.ads.interstitial.InterstitialAd yandexAd = null;
    private AppLovinInterstitialAdDialog applovinDialog = null;
    private AppLovinAd applovinAd = null;
    private com.my.target.ads.InterstitialAd myTargetAd = null;

    /**
     * Network slots in the order addSlot() added them; position indexes the current one and is
     * wrapped back to 0 by currentType() after a failure moves it past the end.
     */
    private ArrayList<AdSlot> slots = new ArrayList<>();
    private String adUnitId = "";
    private int position = 0;

    /**
     * Whether own interstitials take part in the rotation; resetState() clears it after one pass.
     */
    private boolean active = false;
    private JSONArray interstitials = null;
    private int delaySeconds = 0;
    private boolean looping = false;
    private CountdownTimer timer = null;

    /**
     * true means the next show() opens an own interstitial rather than a network ad; index is the
     * entry of the interstitials array to show, and -1 means none has been chosen yet.
     */
    private boolean pending = false;
    private int index = -1;
    /**
     * Gate read by canShow(); false while a delay countdown runs or, with no delay, until a load
     * succeeds.
     */
    private boolean ready = true;

    private boolean screenOn = false;

    // Ends the own interstitials after one pass unless looping is enabled
    private void resetState() {
        // With looping on, or before any own interstitial was picked, nothing changes, so the
        // array is kept for the next round.
        if (!this.looping && index != -1) {
            active = false;
            pending = false;
            index = -1;
            interstitials = null;
        }
    }

    /**
     * next=true is a real move to the following source; next=false, used after a load failure,
     * keeps the current kind and only reloads, since the caller has already moved position.
     */
    private void advance(boolean next) {
        // With a delay set, readiness does not wait for the load; without one it stays false until
        // a load callback or the own-interstitial handler sets it.
        ready = delaySeconds > 0;

        // Alternates between own interstitials and the network slots
        if (next) {
            // Toggles only when own interstitials are active and at least one slot exists;
            // otherwise pending keeps its value.
            if (active && slots.size() > 0)
                pending = !pending;
        }

        if (pending) {
            int length = interstitials != null ? interstitials.length() : 0;
            // Example: three entries, index 2 and next=true: index becomes 3, wraps to 0, and
            // without looping resetState() ends the own interstitials, so the load below goes to a
            // network slot.
            if (length > 1) {
                if (next)
                    index += 1;
                if (index >= length) {
                    index = 0;
                    resetState();
                }
            } else {
                // A single entry, or none, gives nothing to step through, so without looping the
                // pass ends here.
                resetState();
            }

            // With looping, an index of -1 means no entry was picked, so nothing is loaded.
            if (looping && index == -1)
                return;
        }

        loadAd();
    }

    /**
     * Reads position without wrapping it, so canShow() calls currentType() first to bring position
     * back into range.
     */
    private boolean isCurrentReady() {
        return slots.size() != 0 && (slots.get(position)).isReady();
    }

    /**
     * Returns -1 with no slots. Example: with two slots and position 2 after a failure, s becomes
     * 1, position is reset to 0, and the first slot's type is returned.
     */
    private int currentType() {
        int s = slots.size();
        if (s == 0) return -1;
        if (position > --s)
            position = 0;
        AdSlot slot = slots.get(position);
        return slot.getType();
    }

    /**
     * Called when a network ad closes. With a delay, any running countdown is cancelled and a new
     * one of delaySeconds is started, and onFinish later calls advance(true); without a delay the
     * next source is chosen at once.
     */
    private void scheduleNext() {
        if (delaySeconds > 0) {
            if (timer != null)
                timer.cancel();
            ready = false;

            timer = new CountdownTimer(delaySeconds, 1L);
            timer.setListener(this);
            timer.start();
        } else {
            advance(true);
        }
    }

    /**
     * type is the slot type 1 to 4, or -1 for own interstitials and for the end of a delay
     * countdown.
     */
    public interface InterstitialListener {
        void onAdLoaded(int type);

        void onAdClosed(int type);

        void onAdFailed(int type, String error);
    }

    /**
     * Registers with InterstitialReceiver straight away, so screen-on events reach onScreenOn()
     * even before any slot is added.
     */
    public InterstitialController(Context context) {
        this.context = context;
        position = 0;
        InterstitialReceiver.setListener(this);
    }

    /**
     * The branch depends on delaySeconds at the time of the call: with no delay, own interstitials
     * go first from entry 0; with a delay and no slots, they go first from index -1, which show()
     * turns into 0.
     */
    public void applyConfig(boolean active, JSONObject config) {
        if (config != null) {
            // A failed JSON read is swallowed, leaving pending, index and active as already set.
            try {
                if (delaySeconds == 0) {
                    pending = true;
                    index = 0;
                } else {
                    if (slots.size() == 0) {
                        pending = true;
                        index = -1;
                    }
                }

                this.active = active;
                if (config.has("interstitials"))
                    this.interstitials = config.getJSONArray("interstitials");
                if (config.has("loop"))
                    this.looping = config.getBoolean("loop");
            } catch (Exception e) {
            }
        }
    }

    public void setReady(boolean value) {
        this.ready = value;
    }

    /**
     * Zero is ignored, so once a delay is set it cannot be switched back off here. When own
     * interstitials are active and slots exist, the rotation restarts with a network ad, and the
     * first countdown starts right away.
     */
    public void setDelay(int seconds) {
        if (seconds == 0) return;
        delaySeconds = seconds;

        if (active) {
            if (slots.size() > 0)
                pending = false;
            this.index = -1;
        }

        scheduleNext();
    }

    /**
     * Own interstitials are shown by starting the Interstitial activity with the current JSON
     * entry and the screenOn flag, using TransitionAnim.transition for both enter and exit; an
     * index of -1 is first moved to 0.
     */
    public void show(Activity activity) {
        if (active && pending) {
            try {
                if (index == -1)
                    index += 1;
                Intent i = new Intent(activity, Interstitial.class)
                        .putExtra("interstitial", interstitials.getJSONObject(index).toString())
                        .putExtra("screenOn", screenOn);
                activity.startActivity(i);
                int transition = TransitionAnim.transition;
                activity.overridePendingTransition(transition, transition);
            } catch (Exception e) {
            }
        } else {
            // Network ads are shown by the SDK object that matches the current slot; only type 1
            // checks for a loaded ad here, so callers check canShow() first.
            int type = currentType();

            if (type == 1 && loadedAd != null) {
                loadedAd.show(activity);
            } else if (type == 2) {
                yandexAd.show();
            } else if (type == 3) {
                applovinDialog.showAndRender(applovinAd);
            } else if (type == 4) {
                myTargetAd.show();
            }
        }
    }

    /**
     * Detaches the SDK listeners, the receiver listener and the InterstitialListener, so later
     * callbacks do not reach this controller's listener; only the type-4 ad is destroyed, and the
     * others are dropped.
     */
    public void release() {
        if (timer != null)
            timer.cancel();
        slots.clear();
        InterstitialReceiver.setListener(null);
        listener = null;

        if (loadedAd != null) {
            loadedAd.setDismissListener(null);
            loadedAd = null;
        }
        if (yandexAd != null) {
            yandexAd.setInterstitialAdEventListener(null);
            yandexAd = null;
        }
        if (applovinDialog != null) {
            applovinDialog.setAdLoadListener(null);
            applovinDialog.setAdDisplayListener(null);
            applovinDialog = null;
        }
        if (applovinAd != null) {
            applovinAd = null;
        }
        if (myTargetAd != null) {
            myTargetAd.setListener(null);
            myTargetAd.destroy();
            myTargetAd = null;
        }
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Own interstitials count as showable whenever pending is set. For a network slot whose SDK
     * object exists but whose ad is not loaded, it calls advance(true) to move on and start a
     * load, then returns false; a type without its SDK object returns false without advancing.
     */
    public boolean canShow() {
        if (!ready) return false;
        int type = currentType();
        boolean sr = isCurrentReady();

        if (active && pending) return true;
        if (type == 1) {
            if (loadedAd != null) {
                if (!sr)
                    advance(true);
                return sr;
            }
        } else if (type == 2) {
            if (yandexAd != null) {
                if (!sr)
                    advance(true);
                return sr;
            }
        } else if (type == 3) {
            if (applovinDialog != null) {
                if (!sr)
                    advance(true);
                return sr;
            }
        } else if (type == 4) {
            if (myTargetAd != null) {
                if (!sr)
                    advance(true);
                return sr;
            }
        }

        return false;
    }

    public void loadAd() {
        if (active && pending) {
            // Own interstitials need no fetch: after AdUtils.defaultDelay seconds the handler
            // marks the controller ready and reports onAdLoaded(-1). new Handler() binds to the
            // calling thread's Looper, so this must run on a thread that has one.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ready = true;
                    if (listener != null)
                        listener.onAdLoaded(-1);
                }
            }, AdUtils.defaultDelay * 1000);
            return;
        }

        final int type = currentType();
        if (type == 1) {
            // Each type-1 load builds a fresh request; onError moves to the next slot and reloads
            // through advance(false), and onLoaded keeps the ad and hooks its dismissal to
            // scheduleNext().
            AdRequestParams requestParams = new AdRequestParams.AdRequestBuilder()
                    .build();
            LoadableAd.load(context, adUnitId, requestParams,
                    new AdLoadCallback() {
                        @Override
                        public void onError(ErrorResponse errorResponse) {
                            super.onError(errorResponse);

                            // The slot is read before position++, so the failure is recorded on
                            // the slot that was tried.
                            AdSlot slot = slots.get(position);
                            slot.setLoaded(false);
                            position++;
                            loadedAd = null;
                            advance(false);

                            if (listener != null)
                                listener.onAdFailed(type, AdUtils.errorText(errorResponse.getCode()));
                        }

                        @Override
                        public void onLoaded(LoadableAd ad) {
                            super.onLoaded(ad);
                            ready = true;

                            AdSlot slot = slots.get(position);
                            slot.setLoaded(true);

                            if (listener != null)
                                listener.onAdLoaded(type);
                            loadedAd = ad;
                            loadedAd.setDismissListener(new AdDismissListener() {
                                @Override
                                public void onDismiss() {
                                    super.onDismiss();
                                    AdSlot slot = slots.get(position);
                                    slot.setLoaded(false);
                                    loadedAd = null;
                                    scheduleNext();

                                    if (listener != null)
                                        listener.onAdClosed(type);
                                }
                            });
                        }
                    });
        } else if (type == 2) {
            // Only starts the load; the result arrives through the listener set in addSlot().
            yandexAd.loadAd(new AdRequest.Builder().build());
        } else if (type == 3) {
            // Fetches through the SDK's ad service; the ad is kept in applovinAd and shown later
            // through applovinDialog.
            AppLovinSdk.getInstance(context).getAdService().loadNextAd(AppLovinAdSize.INTERSTITIAL, new AppLovinAdLoadListener() {
                @Override
                public void adReceived(AppLovinAd appLovinAd) {
                    ready = true;
                    applovinAd = appLovinAd;

                    AdSlot slot = slots.get(position);
                    slot.setLoaded(true);

                    if (listener != null)
                        listener.onAdLoaded(type);
                }

                @Override
                public void failedToReceiveAd(int errorCode) {
                    AdSlot slot = slots.get(position);
                    slot.setLoaded(false);
                    position++;
                    advance(false);

                    if (listener != null)
                        listener.onAdFailed(type, AdUtils.errorText(errorCode));
                }
            });
        } else if (type == 4) {
            myTargetAd.load();
        }
    }

    /**
     * show() passes this to the Interstitial activity as the screenOn extra.
     */
    public void enableScreenOn() {
        this.screenOn = true;
    }

    public void setListener(InterstitialListener listener) {
        this.listener = listener;
    }

    public void registerReceiver() {
        InterstitialReceiver.setListener(this);
    }

    /**
     * args[0] must be a String ad unit id for types 1 and 2 and an Integer slot id for type 4;
     * type 3 takes no args. A wrong type throws ClassCastException and a missing argument throws
     * ArrayIndexOutOfBoundsException, after the AdSlot has already been added.
     */
    public void addSlot(final int type, Object ...args) {
        slots.add(new AdSlot(type, false));
        if (type == 1) {
            MobileAds.initialize(context);
            // Type 1 only stores the unit id; loadAd() creates the ad object on each load.
            adUnitId = (String) args[0];
        } else if (type == 2) {
            MobileAds.initialize(context);
            yandexAd = new InterstitialAd(context);
            yandexAd.setAdUnitId((String) args[0]);
            yandexAd.setInterstitialAdEventListener(new InterstitialAdEventListener() {
                @Override
                public void onAdLoaded() {
                    // Follows the same pattern as type 1: success marks the current slot loaded,
                    // and failure moves position on and reloads with advance(false).
                    ready = true;

                    AdSlot slot = slots.get(position);
                    slot.setLoaded(true);

                    if (listener != null)
                        listener.onAdLoaded(type);
                }

                @Override
                public void onAdFailedToLoad(AdRequestError adRequestError) {
                    AdSlot slot = slots.get(position);
                    slot.setLoaded(false);
                    position++;
                    advance(false);

                    if (listener != null)
                        listener.onAdFailed(type, AdUtils.errorText(adRequestError.getCode()));
                }

                @Override
                public void onAdShown() {
                }

                @Override
                public void onAdDismissed() {
                    // Closing an ad frees the slot and starts the delay, or the next load, through
                    // scheduleNext().
                    AdSlot slot = slots.get(position);
                    slot.setLoaded(false);
                    scheduleNext();

                    if (listener != null)
                        listener.onAdClosed(type);
                }

                @Override
                public void onImpression(ImpressionData impressionData) {
                }

                @Override
                public void onAdClicked() {
                }

                @Override
                public void onLeftApplication() {
                }

                @Override
                public void onReturnedToApplication() {
                }
            });
        } else if (type == 3) {
            // The dialog is used only for display; loads go through the ad service in loadAd(),
            // and adHidden drives scheduleNext().
            applovinDialog = AppLovinInterstitialAd.create(AppLovinSdk.getInstance(context), context);
            applovinDialog.setAdDisplayListener(new AppLovinAdDisplayListener() {
                @Override
                public void adDisplayed(AppLovinAd appLovinAd) {
                }

                @Override
                public void adHidden(AppLovinAd appLovinAd) {
                    AdSlot slot = slots.get(position);
                    slot.setLoaded(false);
                    scheduleNext();

                    if (listener != null)
                        listener.onAdClosed(type);
                }
            });
        } else if (type == 4) {
            int slotId = (int) args[0];
            myTargetAd = new com.my.target.ads.InterstitialAd(slotId, context);
            myTargetAd.setListener(new com.my.target.ads.InterstitialAd.InterstitialAdListener() {
            });
        }
    }

    /**
     * Ticks are ignored; only onFinish acts.
     */
    @Override
    public void onTick(long millisUntilFinished) {
    }

    /**
     * Acts only when the timer reports that the count ran out: it moves to the next source and
     * reports a close with type -1.
     */
    @Override
    public void onFinish(boolean ranOut) {
        if (ranOut) {
            advance(true);
            if (listener != null)
                listener.onAdClosed(-1);
        }
    }

    @Override
    public void onScreenOn() {
        // A screen-on event moves to the next source and loads it, except while a delay countdown
        // runs: its end does that.
        if (ready || delaySeconds == 0)
            advance(true);
    }
}
