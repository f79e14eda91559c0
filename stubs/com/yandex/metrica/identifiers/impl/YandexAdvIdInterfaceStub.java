// Stand-in for the Yandex advertising id service's stub (outside code): C() turns a bound binder into
// c_2, the local object when the service lives in this process, else a t_2 proxy over the binder.
package com.yandex.metrica.identifiers.impl;

import android.os.IBinder;
import android.os.IInterface;

final class b_2 {
    static final String DESCRIPTOR = "com.yandex.android.advid.service.YandexAdvIdInterface";

    private b_2() {
    }

    static c_2 C(IBinder binder) {
        IInterface local = binder.queryLocalInterface(DESCRIPTOR);
        return local instanceof c_2 ? (c_2) local : new t_2(binder, DESCRIPTOR);
    }
}
