package com.yandex.metrica.identifiers.impl;

import android.os.IBinder;
import android.os.IInterface;

final class q_2 extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function1 {
    public static final q_2 d = new q_2();

    q_2() {
        super(1);
    }

    @Override
    public Object invoke(Object obj) {
        IBinder iBinder = (IBinder) obj;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(iBinder, "it");
        // Reading u_2.a loads the stub class
        int stubValue = u_2.a;
        v_2 service;
        // A null binder gives a null service.
        if (iBinder == null) {
            service = null;
        } else {
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.uodis.opendevice.aidl.OpenDeviceIdentifierService");
            // If the binder is local to this process and already implements the interface, it is
            // used directly. Otherwise the binder is wrapped in a proxy that forwards calls across
            // it.
            if (queryLocalInterface != null && queryLocalInterface instanceof v_2) {
                service = (v_2) queryLocalInterface;
            } else {
                service = new t_2(iBinder);
            }
        }
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(service, "OpenDeviceIdentifierService.Stub.asInterface(it)");
        return service;
    }
}
