// Stand-in for the Yandex advertising id service's AIDL interface (outside code).
package com.yandex.metrica.identifiers.impl;

import android.os.IInterface;
import android.os.RemoteException;

interface YandexAdvIdInterface extends IInterface {
    String getId() throws RemoteException;

    boolean isLimitTrackingEnabled() throws RemoteException;
}
