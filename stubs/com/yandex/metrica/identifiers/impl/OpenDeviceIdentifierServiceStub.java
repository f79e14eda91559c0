// Stand-in for the OpenDeviceIdentifierService stub (outside code): the Binder a service extends to serve
// v_2. Transaction a is getId, a + 1 isLimitTrackingEnabled; a is not final, so reading it loads the class.
package com.yandex.metrica.identifiers.impl;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

abstract class u_2 extends Binder implements v_2 {
    static final String DESCRIPTOR = "com.uodis.opendevice.aidl.OpenDeviceIdentifierService";
    public static int a = FIRST_CALL_TRANSACTION;

    u_2() {
        attachInterface(this, DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != a && code != a + 1) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(DESCRIPTOR);
        reply.writeNoException();
        if (code == a) {
            reply.writeString(getId());
        } else {
            reply.writeInt(isLimitTrackingEnabled() ? 1 : 0);
        }
        return true;
    }
}
