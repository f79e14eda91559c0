// Stand-in for the Yandex advertising id service's stub (outside code): asInterface() turns a bound binder
// into YandexAdvIdInterface, the local object when the service lives in this process, else an
// AdvIdServiceProxy over the binder.
package com.yandex.metrica.identifiers.impl;

import android.os.IBinder;
import android.os.IInterface;

final class YandexAdvIdInterfaceStub {
    static final String DESCRIPTOR = "com.yandex.android.advid.service.YandexAdvIdInterface";

    private YandexAdvIdInterfaceStub() {
    }

    static YandexAdvIdInterface asInterface(IBinder binder) {
        IInterface local = binder.queryLocalInterface(DESCRIPTOR);
        return local instanceof YandexAdvIdInterface ? (YandexAdvIdInterface) local : new AdvIdServiceProxy(binder, DESCRIPTOR);
    }
}
