// Stand-in for the OpenDeviceIdentifierService AIDL interface (outside code, Huawei's OAID service).
package com.yandex.metrica.identifiers.impl;

import android.os.IInterface;
import android.os.RemoteException;

interface OpenDeviceIdentifierService extends IInterface {
    String getId() throws RemoteException;

    boolean isLimitTrackingEnabled() throws RemoteException;
}
