// Stand-in for the Google Mobile Ads SDK's MobileAds (its initializer): plain, no network work.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    /** Initializes the SDK; the stand-in has nothing to set up. */
    public static void initialize(Context context) {
    }
}
