/*
 * Converts a bound IBinder into an OpenDeviceIdentifierService as a single shared one-argument
 * Kotlin function, doing inline the local-or-proxy choice a stub's asInterface step makes.
 */
package com.yandex.metrica.identifiers.impl;

import android.os.IBinder;
import android.os.IInterface;

final class OpenDeviceIdConverter extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function1 {
    public static final OpenDeviceIdConverter INSTANCE = new OpenDeviceIdConverter();

    OpenDeviceIdConverter() {
        // Arity 1 tells the Kotlin Lambda base class that the function takes one argument.
        super(1);
    }

    @Override
    public Object invoke(Object obj) {
        IBinder iBinder = (IBinder) obj;
        // The cast runs first, so an argument that is not an IBinder throws ClassCastException
        // before this null check.
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(iBinder, "it");
        // Reading OpenDeviceIdentifierServiceStub.getIdTransaction loads the stub class
        int stubValue = OpenDeviceIdentifierServiceStub.getIdTransaction;
        OpenDeviceIdentifierService service;
        // A null binder gives a null service.
        if (iBinder == null) {
            service = null;
        } else {
            // queryLocalInterface returns an object only when one was attached to this binder
            // under this exact descriptor string, so the string must match the service's interface
            // descriptor.
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.uodis.opendevice.aidl.OpenDeviceIdentifierService");
            // If the binder is local to this process and already implements the interface, it is
            // used directly. Otherwise the binder is wrapped in a proxy that forwards calls across
            // it.
            if (queryLocalInterface != null && queryLocalInterface instanceof OpenDeviceIdentifierService) {
                service = (OpenDeviceIdentifierService) queryLocalInterface;
            } else {
                service = new AdvIdServiceProxy(iBinder);
            }
        }
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(service, "OpenDeviceIdentifierService.Stub.asInterface(it)");
        return service;
    }
}
