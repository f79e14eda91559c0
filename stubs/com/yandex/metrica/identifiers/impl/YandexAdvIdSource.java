// Stand-in for the Yandex identifier source (outside code): the id from the Yandex advertising id service.
package com.yandex.metrica.identifiers.impl;

import android.content.Context;
import android.content.Intent;

final class YandexAdvIdSource extends AdvIdSource {
    @Override
    AdvIdResult fetch(Context context) {
        return bind(context, new Intent("com.yandex.android.advid.BIND").setPackage("com.yandex.android.advid"), binder -> {
            YandexAdvIdInterface service = (YandexAdvIdInterface) YandexAdvIdConverter.INSTANCE.invoke(binder);
            return new AdvIdResult("yandex", service.getId(), service.isLimitTrackingEnabled());
        });
    }
}
