// Stand-in for the OpenDeviceIdentifierService proxy (outside code): calls a service in another process
// through its binder. The Yandex and Google services speak the same two calls under their own descriptors.
package com.yandex.metrica.identifiers.impl;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

final class AdvIdServiceProxy implements OpenDeviceIdentifierService, YandexAdvIdInterface {
    private final IBinder binder;
    private final String descriptor;

    AdvIdServiceProxy(IBinder binder) {
        this(binder, OpenDeviceIdentifierServiceStub.DESCRIPTOR);
    }

    AdvIdServiceProxy(IBinder binder, String descriptor) {
        this.binder = binder;
        this.descriptor = descriptor;
    }

    @Override
    public IBinder asBinder() {
        return binder;
    }

    @Override
    public String getId() throws RemoteException {
        Parcel reply = call(OpenDeviceIdentifierServiceStub.getIdTransaction);
        try {
            return reply.readString();
        } finally {
            reply.recycle();
        }
    }

    @Override
    public boolean isLimitTrackingEnabled() throws RemoteException {
        Parcel reply = call(OpenDeviceIdentifierServiceStub.getIdTransaction + 1);
        try {
            return reply.readInt() != 0;
        } finally {
            reply.recycle();
        }
    }

    private Parcel call(int code) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(descriptor);
            binder.transact(code, data, reply, 0);
            reply.readException();
            return reply;
        } catch (RemoteException | RuntimeException e) {
            reply.recycle();
            throw e;
        } finally {
            data.recycle();
        }
    }
}
