// Stand-in for the Huawei identifier source (outside code): the OAID from the OpenDeviceIdentifierService.
package com.yandex.metrica.identifiers.impl;

import android.content.Context;
import android.content.Intent;

final class r_2 extends i_2 {
    @Override
    g_2 a(Context context) {
        return bind(context, new Intent("com.uodis.opendevice.OPENIDS_SERVICE").setPackage("com.huawei.hwid"), binder -> {
            v_2 service = (v_2) q_2.d.invoke(binder);
            return new g_2("huawei", service.getId(), service.isLimitTrackingEnabled());
        });
    }
}
