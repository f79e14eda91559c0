/*
 * Wraps YandexAdvIdInterfaceStub.asInterface as a one-argument Kotlin function, checking both the
 * binder and the result for null.
 */
package com.yandex.metrica.identifiers.impl;

import android.os.IBinder;

/**
 * Single shared instance. It turns a bound binder into its service interface.
 */
final class YandexAdvIdConverter extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function1 {
    public static final YandexAdvIdConverter INSTANCE = new YandexAdvIdConverter();

    YandexAdvIdConverter() {
        // Arity 1 for the Kotlin Lambda base class.
        super(1);
    }

    @Override
    public Object invoke(Object obj) {
        // The cast means an argument that is not an IBinder throws ClassCastException.
        IBinder iBinder = (IBinder) obj;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(iBinder, "it");
        YandexAdvIdInterface service = YandexAdvIdInterfaceStub.asInterface(iBinder);
        // A null from asInterface fails here, with an exception whose message names that call,
        // instead of being returned.
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(service, "YandexAdvIdInterface.Stub.asInterface(it)");
        return service;
    }
}
