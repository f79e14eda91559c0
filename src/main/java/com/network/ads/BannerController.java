/*
 * Runs a single banner box as a small state machine. applyConfig and addSlot set up the sources,
 * load puts the current source into the box, and the network callbacks feed onNetworkLoaded or
 * onNetworkFailed. resume and pause mark a showing and then call advance to pick the next source.
 * The fields share this state: pending and index choose an own banner, position chooses a network
 * slot, and shown links a resume to the next pause. release clears slots and listener so that
 * callbacks arriving later fall through.
 */
package com.network.ads;

import common.AdUtils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.applovin.adview.AppLovinAdView;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.google.android.gms.ads.MobileAds;
import com.my.target.ads.MyTargetView;
import com.yandex.mobile.ads.banner.BannerAdEventListener;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;

import app.ads.core.AdRequestParams;
import app.ads.core.AdViewResumeTask;
import app.ads.core.BaseAdView;
import app.ads.core.ErrorResponse;
import app.ads.core.IdRes;
import app.ads.core.LayoutRes;

import interstitial.AdLoadCallback;
import interstitial.LoadableAd;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Rotates the banner in its box between network slots, selected by type 1 to 4, and own banners
 * described in a JSON config. A network banner is shown in a BaseAdView. An own banner is the
 * layout LayoutRes.BANNER_LAYOUT_ID with the entry's "text" on its "color" in the view
 * IdRes.BANNER_VIEW_ID, and its "link" opened when tapped. Type -1 in listener callbacks stands for
 * own banners. A banner that was resumed moves on to the next source when it is paused, so each
 * showing of the box gets the next banner.
 */
public class BannerController {
    /**
     * Used to inflate own banners, to start link activities and to build the network views.
     */
    private final Context context;
    private final LinearLayout box;
    /**
     * Posts own-banner display to the main Looper.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BannerListener listener = null;
    /**
     * The network view that is currently alive, if any; it is destroyed before each new load and
     * on release.
     */
    private View bannerView = null;
    /**
     * The wrapper in the box for a network banner. It is null while an own banner or nothing is
     * shown, and resume uses that to tell the two cases apart.
     */
    private BaseAdView adView = null;

    /**
     * Kept in the order of addSlot calls; position indexes into it.
     */
    private ArrayList<AdSlot> slots = new ArrayList<>();
    /**
     * The network ids below are set by addSlot, one value per type, and are shared by every slot
     * of that type.
     */
    private String adUnitId = "";
    private String yandexUnitId = "";
    private int slotId = 0;
    /**
     * Index into slots of the slot being loaded; only onNetworkFailed moves it on.
     */
    private int position = 0;

    /**
     * Own banners are enabled by applyConfig; release and resetState clear this flag.
     */
    private boolean active = false;
    /**
     * Own banner entries from the config; null until applyConfig finds a "banners" key.
     */
    private JSONArray banners = null;
    /**
     * Read from "loop"; when false, wrapping past the last own banner ends the own banners.
     */
    private boolean looping = false;
    /**
     * When true, the next load shows the own banner at index instead of a network slot.
     */
    private boolean pending = false;
    /**
     * Position in banners; -1 when no own banner is in play.
     */
    private int index = -1;
    /**
     * Set when a loaded banner is resumed; the next pause then moves on.
     */
    private boolean shown = false;

    public interface BannerListener {
        void onAdLoaded(int type);

        void onAdFailed(int type, String error);
    }

    /**
     * Both controllers are made together, and this one is handed the context, so it also
     * registers the screen receiver that the InterstitialController listens to.
     */
    public BannerController(Context context, LinearLayout box) {
        this.context = context;
        this.box = box;
        InterstitialReceiver.register(context);
    }

    // Ends the own banners after one pass unless looping is enabled
    private void resetState() {
        // The index != -1 test makes a second reset a no-op. Example: looping false and index 0
        // after a wrap turns active and pending off and sets index to -1, so every load after that
        // goes to the network slots.
        if (!this.looping && index != -1) {
            active = false;
            pending = false;
            index = -1;
            banners = null;
        }
    }

    /**
     * Picks the next source as the interstitial does: own banners and network slots take turns
     * when both exist, and the own index wraps to 0, ending the pass there unless looping.
     */
    private void advance(boolean next) {
        // next is true only when called from pause; advance(false) after a failure reloads without
        // toggling pending or stepping index.
        if (next) {
            // pending flips only when own banners are active and slots exist. With no slots it
            // stays true and own banners repeat.
            if (active && slots.size() > 0)
                pending = !pending;
        }

        if (pending) {
            int length = banners != null ? banners.length() : 0;
            // Example: 3 entries with index 2 and next true gives index 3, which wraps to 0, and
            // resetState ends the pass unless looping is on. With one entry or none there is
            // nothing to step to, so the pass ends at once.
            if (length > 1) {
                if (next)
                    index += 1;
                if (index >= length) {
                    index = 0;
                    resetState();
                }
            } else {
                resetState();
            }
        }

        // Whatever the flags now say, load shows it: an own banner if active and pending,
        // otherwise the slot at position.
        load();
    }

    /**
     * Returns the type of the slot at position, or -1 when there are no slots, which load treats
     * as nothing to show.
     */
    private int currentType() {
        int s = slots.size();
        if (s == 0) return -1;
        // Load failures move position on with no bound check; it wraps here to the first slot.
        if (position > s - 1)
            position = 0;
        AdSlot slot = slots.get(position);
        return slot.getType();
    }

    /**
     * Destroys whichever network view type is live, so at most one network view exists at a time.
     * A type 1 load stores no view, so for it only the null assignment happens.
     */
    private void destroyBannerView() {
        if (bannerView instanceof BannerAdView)
            ((BannerAdView) bannerView).destroy();
        else if (bannerView instanceof AppLovinAdView)
            ((AppLovinAdView) bannerView).destroy();
        else if (bannerView instanceof MyTargetView)
            ((MyTargetView) bannerView).destroy();
        bannerView = null;
    }

    /**
     * Replaces the box contents with the own banner at index and reports type -1. Any exception
     * goes to the catch, such as an index out of range, a layout without the text view, or a color
     * string that Color.parseColor cannot read.
     */
    private void showOwn() {
        try {
            JSONObject banner = banners.getJSONObject(index);
            destroyBannerView();
            // Clearing adView makes resume count this banner through the box's child count.
            adView = null;
            box.removeAllViews();
            LayoutInflater.from(context).inflate(LayoutRes.BANNER_LAYOUT_ID, box, true);
            TextView view = (TextView) box.findViewById(IdRes.BANNER_VIEW_ID);
            view.setText(banner.optString("text"));
            // "#000000" is used only when the entry has no "color" key.
            view.setBackgroundColor(Color.parseColor(banner.optString("color", "#000000")));
            final String link = banner.optString("link");
            // An empty or missing link leaves the view with no click listener, so taps do nothing.
            if (!link.isEmpty())
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // A link that no installed app can open is ignored.
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                        } catch (ActivityNotFoundException e) {
                        }
                    }
                });

            if (listener != null)
                listener.onAdLoaded(-1);
        } catch (Exception e) {
            // A banner that can't be shown has had its turn: the next pause moves past it.
            shown = true;
            if (listener != null)
                listener.onAdFailed(-1, String.valueOf(e.getMessage()));
        }
    }

    // Callbacks that arrive after release find no slots and are dropped.
    private void onNetworkLoaded(int type, final View view) {
        if (slots.size() == 0) return;
        // Marks the slot at position as loaded. position is not changed here, so this same slot is
        // loaded on its next turn unless a load fails.
        AdSlot slot = slots.get(position);
        slot.setLoaded(true);

        // The delegate sets shown, so a network banner counts as shown only once resume runs it.
        // Only the AppLovinAdView needs its own resume call.
        adView = new BaseAdView(context, new BaseAdView.Delegate() {
            @Override
            public void resume() {
                shown = true;
                if (view instanceof AppLovinAdView)
                    ((AppLovinAdView) view).resume();
            }
        });
        if (view != null)
            adView.addView(view);
        // The box is cleared only when the new banner arrives; until then it keeps the previous
        // wrapper.
        box.removeAllViews();
        box.addView(adView);

        if (listener != null)
            listener.onAdLoaded(type);
    }

    // On failure the slot is marked unloaded and the next slot is loaded; currentType wraps.
    private void onNetworkFailed(int type, String error) {
        if (slots.size() == 0) return;
        AdSlot slot = slots.get(position);
        slot.setLoaded(false);
        // Example: with 2 slots at position 1, position becomes 2, and currentType in the next
        // load wraps it to 0.
        position++;
        advance(false);

        // The listener hears of the failure only after the next load has started.
        if (listener != null)
            listener.onAdFailed(type, error);
    }

    /**
     * Own banners start at index 0 before the network slots. Exceptions are swallowed, so fields
     * assigned before a failure keep their new values.
     */
    public void applyConfig(boolean active, JSONObject config) {
        // A null config changes nothing. applyConfig does not load by itself; the next load or
        // advance uses the new state.
        if (config != null) {
            try {
                // Example: active true with {"banners":[a,b],"loop":true} shows a on the next
                // load, and a pause after it is shown then switches to the network slots if any
                // exist.
                pending = true;
                index = 0;

                this.active = active;
                // Without a "banners" key the previous array is kept, which may be null.
                if (config.has("banners"))
                    this.banners = config.getJSONArray("banners");
                if (config.has("loop"))
                    this.looping = config.getBoolean("loop");
            } catch (Exception e) {
            }
        }
    }

    /**
     * Loads the current source into the box. An own banner is shown from the Looper, as the
     * networks answer, so the listener hears of it after the caller returns. With no source left
     * the box is emptied.
     */
    public void load() {
        // Both flags are checked again inside the Runnable, so a release or reset that happens
        // between the post and the run drops the own banner.
        if (active && pending) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (active && pending)
                        showOwn();
                }
            });
            return;
        }

        final int type = currentType();
        destroyBannerView();
        // With type -1 no listener call is made. A type outside 1 to 4 matches no branch: it loads
        // nothing and leaves the box as it was.
        if (type == -1) {
            adView = null;
            box.removeAllViews();
        } else if (type == 1) {
            // Type 1 uses adUnitId and loads through LoadableAd, which hands back an ad instead of
            // a view.
            LoadableAd.load(context, adUnitId, new AdRequestParams.AdRequestBuilder().build(),
                    new AdLoadCallback() {
                        @Override
                        public void onError(ErrorResponse errorResponse) {
                            // The base callback runs first, then the controller's own handling.
                            super.onError(errorResponse);
                            onNetworkFailed(type, AdUtils.errorText(errorResponse.getCode()));
                        }

                        @Override
                        public void onLoaded(LoadableAd ad) {
                            super.onLoaded(ad);
                            // This network's ad brings no view; the BaseAdView shows it.
                            onNetworkLoaded(type, null);
                        }
                    });
        } else if (type == 2) {
            final BannerAdView view = new BannerAdView(context);
            // bannerView is set before loadAd, so a later load or release can destroy the view
            // while its request is still pending.
            bannerView = view;
            view.setAdUnitId(yandexUnitId);
            view.setBannerAdEventListener(new BannerAdEventListener() {
                @Override
                public void onAdLoaded() {
                    onNetworkLoaded(type, view);
                }

                @Override
                public void onAdFailedToLoad(AdRequestError adRequestError) {
                    onNetworkFailed(type, AdUtils.errorText(adRequestError.getCode()));
                }
            });
            view.loadAd(new AdRequest.Builder().build());
        } else if (type == 3) {
            // A banner-sized view that is loaded with loadNextAd below.
            final AppLovinAdView view = new AppLovinAdView(AppLovinAdSize.BANNER, context);
            bannerView = view;
            view.setAdLoadListener(new AppLovinAdLoadListener() {
                @Override
                public void adReceived(AppLovinAd appLovinAd) {
                    onNetworkLoaded(type, view);
                }

                @Override
                public void failedToReceiveAd(int errorCode) {
                    onNetworkFailed(type, AdUtils.errorText(errorCode));
                }
            });
            view.loadNextAd();
        } else if (type == 4) {
            final MyTargetView view = new MyTargetView(context);
            bannerView = view;
            // The int slotId comes from the last type 4 addSlot call.
            view.setSlotId(slotId);
            view.setListener(new MyTargetView.MyTargetViewListener() {
                @Override
                public void onLoad(MyTargetView myTargetView) {
                    onNetworkLoaded(type, view);
                }

                @Override
                public void onNoAd(String reason, MyTargetView myTargetView) {
                    onNetworkFailed(type, reason);
                }
            });
            view.load();
        }
    }

    /**
     * A network banner is resumed through AdViewResumeTask; an own banner only counts as shown.
     */
    public void resume() {
        // For a network banner the task runs the delegate, which sets shown. For an own banner
        // adView is null, so a non-empty box counts as shown. An empty box leaves shown false, and
        // the next pause does nothing.
        if (adView != null)
            new AdViewResumeTask(adView).run();
        else if (box.getChildCount() > 0)
            shown = true;
    }

    /**
     * Pausing a banner that was shown loads the next source while the box is hidden.
     */
    public void pause() {
        // The AppLovinAdView is paused on every pause, whether or not it was shown.
        if (bannerView instanceof AppLovinAdView)
            ((AppLovinAdView) bannerView).pause();
        // Example: an own banner was shown and slots exist; here pending flips to false and the
        // slot at position is loaded while the box is hidden.
        if (shown) {
            shown = false;
            advance(true);
        }
    }

    /**
     * slots and listener are cleared, so network callbacks that arrive later return early.
     * Clearing active drops a posted own banner. banners, index and position keep their values.
     */
    public void release() {
        slots.clear();
        listener = null;
        active = false;
        destroyBannerView();
        adView = null;
        box.removeAllViews();
    }

    public void setListener(BannerListener listener) {
        this.listener = listener;
    }

    /**
     * Slots rotate in the order they are added. args[0] is a String ad unit for types 1 and 2 and
     * an int slot id for type 4; type 3 takes none. A second slot of type 1, 2 or 4 overwrites
     * the value of the first.
     */
    public void addSlot(final int type, Object ...args) {
        // Every slot starts unloaded. args must hold the value for the type, or the index or cast
        // throws after the slot has already been added.
        slots.add(new AdSlot(type, false));
        if (type == 1) {
            // MobileAds.initialize runs again on every type 1 or 2 slot that is added.
            MobileAds.initialize(context);
            adUnitId = (String) args[0];
        } else if (type == 2) {
            MobileAds.initialize(context);
            yandexUnitId = (String) args[0];
        } else if (type == 4) {
            slotId = (int) args[0];
        }
    }
}
