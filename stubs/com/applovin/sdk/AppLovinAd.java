// Stand-in for the AppLovin SDK's AppLovinAd: a loaded ad, blank here.
package com.applovin.sdk;

public interface AppLovinAd {
}
