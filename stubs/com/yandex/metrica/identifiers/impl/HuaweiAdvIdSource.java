// Stand-in for the Huawei identifier source (outside code): the OAID from the OpenDeviceIdentifierService.
package com.yandex.metrica.identifiers.impl;

import android.content.Context;
import android.content.Intent;

final class HuaweiAdvIdSource extends AdvIdSource {
    @Override
    AdvIdResult fetch(Context context) {
        return bind(context, new Intent("com.uodis.opendevice.OPENIDS_SERVICE").setPackage("com.huawei.hwid"), binder -> {
            OpenDeviceIdentifierService service = (OpenDeviceIdentifierService) OpenDeviceIdConverter.INSTANCE.invoke(binder);
            return new AdvIdResult("huawei", service.getId(), service.isLimitTrackingEnabled());
        });
    }
}
