// Stand-in for an ad network's full-screen ad (type 1 of the ad controllers): plain, no network
// work. A load answers loaded with a blank ad, or an error when no ad unit is given; a show
// reports the ad dismissed. Callbacks are posted to the main Looper.
package interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.ads.core.AdDismissListener;
import app.ads.core.AdRequestParams;
import app.ads.core.ErrorResponse;

public class LoadableAd {
    private AdDismissListener dismissListener = null;

    public static void load(Context context, final String adUnitId, AdRequestParams params, final AdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adUnitId == null || adUnitId.isEmpty())
                    callback.onError(new ErrorResponse(1, "Invalid request", "The ad unit id is empty.", null, null));
                else
                    callback.onLoaded(new LoadableAd());
            }
        });
    }

    public void setDismissListener(AdDismissListener listener) {
        this.dismissListener = listener;
    }

    public void show(Activity activity) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (dismissListener != null)
                    dismissListener.onDismiss();
            }
        });
    }
}
