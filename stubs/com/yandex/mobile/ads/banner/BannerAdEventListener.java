// Stand-in for the Yandex Mobile Ads SDK's BannerAdEventListener (the members the banner uses).
package com.yandex.mobile.ads.banner;

import com.yandex.mobile.ads.common.AdRequestError;

public interface BannerAdEventListener {
    void onAdLoaded();

    void onAdFailedToLoad(AdRequestError error);
}
