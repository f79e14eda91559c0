// Stand-in for an ad network's load callback class (LoadableAd's network): callers override
// onError and onLoaded and call super.
package interstitial;

import app.ads.core.ErrorResponse;

public class AdLoadCallback {

    public void onError(ErrorResponse errorResponse) {
    }

    public void onLoaded(LoadableAd ad) {
    }
}
