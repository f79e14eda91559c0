// Stand-in for the OpenDeviceIdentifierService stub (outside code): the Binder a service extends to serve
// OpenDeviceIdentifierService. Transaction getIdTransaction is getId, getIdTransaction + 1
// isLimitTrackingEnabled; getIdTransaction is not final, so reading it loads the class.
package com.yandex.metrica.identifiers.impl;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

abstract class OpenDeviceIdentifierServiceStub extends Binder implements OpenDeviceIdentifierService {
    static final String DESCRIPTOR = "com.uodis.opendevice.aidl.OpenDeviceIdentifierService";
    public static int getIdTransaction = FIRST_CALL_TRANSACTION;

    OpenDeviceIdentifierServiceStub() {
        attachInterface(this, DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != getIdTransaction && code != getIdTransaction + 1) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(DESCRIPTOR);
        reply.writeNoException();
        if (code == getIdTransaction) {
            reply.writeString(getId());
        } else {
            reply.writeInt(isLimitTrackingEnabled() ? 1 : 0);
        }
        return true;
    }
}
