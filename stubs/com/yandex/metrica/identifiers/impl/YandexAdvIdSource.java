// Stand-in for the Yandex identifier source (outside code): the id from the Yandex advertising id service.
package com.yandex.metrica.identifiers.impl;

import android.content.Context;
import android.content.Intent;

final class o_2 extends i_2 {
    @Override
    g_2 a(Context context) {
        return bind(context, new Intent("com.yandex.android.advid.BIND").setPackage("com.yandex.android.advid"), binder -> {
            c_2 service = (c_2) n_2.d.invoke(binder);
            return new g_2("yandex", service.getId(), service.isLimitTrackingEnabled());
        });
    }
}
