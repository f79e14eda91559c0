// Stand-in for the Yandex identifiers library's source type (outside code): fetch() reads one provider's
// advertising id from that provider's service; bind() holds the binding all sources share.
package com.yandex.metrica.identifiers.impl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

abstract class AdvIdSource {

    abstract AdvIdResult fetch(Context context);

    interface Reader {
        AdvIdResult read(IBinder binder) throws Exception;
    }

    /**
     * Binds to the service the intent names, hands its binder to the reader and unbinds. Null when the
     * service is absent, fails, gives no id or does not connect within 5 s.
     */
    static AdvIdResult bind(Context context, Intent intent, Reader reader) {
        // onServiceConnected comes on the main looper (on a device and under Robolectric), so the wait
        // below works only on a background thread; on the main thread it would block that very callback,
        // so there the answer is null at once.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return null;
        }
        final IBinder[] bound = new IBinder[1];
        final CountDownLatch connected = new CountDownLatch(1);
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                bound[0] = service;
                connected.countDown();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }

            @Override
            public void onNullBinding(ComponentName name) {
                connected.countDown();
            }
        };
        try {
            if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
                    || !connected.await(5, TimeUnit.SECONDS) || bound[0] == null) {
                return null;
            }
            AdvIdResult result = reader.read(bound[0]);
            return result == null || result.id == null ? null : result;
        } catch (Exception e) {
            return null;
        } finally {
            try {
                context.unbindService(connection);
            } catch (RuntimeException ignored) {
            }
        }
    }
}
