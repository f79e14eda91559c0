// Stand-in for the Yandex identifiers library's result (outside code): one provider's advertising id and
// its limit-tracking flag, handed out as a Bundle.
package com.yandex.metrica.identifiers.impl;

import android.os.Bundle;

final class AdvIdResult {
    final String provider;
    final String id;
    final boolean limitTracking;

    AdvIdResult(String provider, String id, boolean limitTracking) {
        this.provider = provider;
        this.id = id;
        this.limitTracking = limitTracking;
    }

    Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("provider", provider);
        bundle.putString("id", id);
        bundle.putBoolean("limit_tracking", limitTracking);
        return bundle;
    }
}
