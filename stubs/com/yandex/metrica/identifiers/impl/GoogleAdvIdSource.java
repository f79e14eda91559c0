// Stand-in for the Google identifier source (outside code): the advertising id from Google Play services,
// read through an AdvIdServiceProxy under the service's own descriptor.
package com.yandex.metrica.identifiers.impl;

import android.content.Context;
import android.content.Intent;

final class GoogleAdvIdSource extends AdvIdSource {
    @Override
    AdvIdResult fetch(Context context) {
        return bind(context, new Intent("com.google.android.gms.ads.identifier.BIND").setPackage("com.google.android.gms"), binder -> {
            AdvIdServiceProxy service = new AdvIdServiceProxy(binder, "com.google.android.gms.ads.identifier.AdvertisingIdService");
            return new AdvIdResult("google", service.getId(), service.isLimitTrackingEnabled());
        });
    }
}
