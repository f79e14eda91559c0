package com.yandex.metrica.identifiers.impl;

import android.os.IBinder;

/**
 * Single shared instance. It turns a bound binder into its service interface.
 */
final class n_2 extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function1 {
    public static final n_2 d = new n_2();

    n_2() {
        super(1);
    }

    @Override
    public Object invoke(Object obj) {
        // The cast means an argument that is not an IBinder throws ClassCastException.
        IBinder iBinder = (IBinder) obj;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(iBinder, "it");
        c_2 service = b_2.C(iBinder);
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(service, "YandexAdvIdInterface.Stub.asInterface(it)");
        return service;
    }
}
