// Stand-in for the Google identifier source (outside code): the advertising id from Google Play services,
// read through a t_2 proxy under the service's own descriptor.
package com.yandex.metrica.identifiers.impl;

import android.content.Context;
import android.content.Intent;

final class k_2 extends i_2 {
    @Override
    g_2 a(Context context) {
        return bind(context, new Intent("com.google.android.gms.ads.identifier.BIND").setPackage("com.google.android.gms"), binder -> {
            t_2 service = new t_2(binder, "com.google.android.gms.ads.identifier.AdvertisingIdService");
            return new g_2("google", service.getId(), service.isLimitTrackingEnabled());
        });
    }
}
