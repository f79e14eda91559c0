/*
 * Tests AdvIdProviders.getAdvId against a fake OAID service that Robolectric hands back for binds
 * to the com.huawei.hwid component. serve registers the fake with a chosen id, limit flag and
 * local or proxied access. read calls getAdvId on a new thread while idling the main looper, which
 * delivers the bind callback the worker waits on. The cases cover the in-process binder and the
 * parcelled proxy, and null results for an unknown name, a missing service and a null id. They
 * also cover a caller-supplied source map that is used without any binding.
 */
package com.yandex.metrica.identifiers.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IInterface;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdvertisingIdTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Serves an OAID; when local is false, queryLocalInterface misses, so callers go through the proxy. */
    private void serve(final String id, final boolean limited, final boolean local) {
        // Robolectric answers a bindService for this component with the given binder; the
        // anonymous stub supplies the values the caller reads back.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.huawei.hwid", "Oaid"), new OpenDeviceIdentifierServiceStub() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public boolean isLimitTrackingEnabled() {
                return limited;
            }

            @Override
            public IInterface queryLocalInterface(String descriptor) {
                // With local true the stub's own lookup answers, so the caller uses the object
                // directly; null makes it fall back to transacting through the binder.
                return local ? super.queryLocalInterface(descriptor) : null;
            }
        });
    }

    /** Asks on a background thread, as the sources need, while the main looper delivers the binding. */
    private Bundle read(String name) throws Exception {
        // The FutureTask carries the result or the exception back; running off the main thread
        // matters because the source waits for onServiceConnected, which arrives only when the
        // main looper is idled.
        FutureTask<Bundle> task = new FutureTask<>(() -> new AdvIdProviders(null, 1).getAdvId(app, name));
        new Thread(task).start();
        // Idles every 5 ms until the task finishes; task.get then returns the Bundle or rethrows a
        // failure wrapped in ExecutionException.
        while (!task.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return task.get();
    }

    @Test
    public void huaweiThroughLocalBinder() throws Exception {
        serve("oaid-1", true, true);
        Bundle ids = read("huawei");
        assertEquals("oaid-1", ids.getString("id"));
        assertTrue(ids.getBoolean("limit_tracking"));
        // The recorded intent shows the bind went to the com.huawei.hwid package.
        Intent bound = shadowOf(app).getNextStartedService();
        assertEquals("com.huawei.hwid", bound.getPackage());
        // Exactly one unbound connection shows the binding was released after the read.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void huaweiThroughRemoteProxy() throws Exception {
        // With local false the id and the false flag travel through parcels, so both must come
        // back intact from the proxy.
        serve("oaid-2", false, false);
        Bundle ids = read("huawei");
        assertEquals("oaid-2", ids.getString("id"));
        assertFalse(ids.getBoolean("limit_tracking"));
    }

    @Test
    public void unknownNameAbsentServiceOrNoIdGiveNull() throws Exception {
        // "samsung" names no source; the first "huawei" read runs before any serve, so no service
        // answers; after serving a null id the result is still null.
        assertNull(read("samsung"));
        assertNull(read("huawei"));
        serve(null, false, true);
        assertNull(read("huawei"));
    }

    @Test
    public void withoutTheDefaultBitTheGivenSourcesAreUsed() {
        // This source returns a fixed result without binding, so the call can run directly on the
        // test thread with no looper work.
        AdvIdSource own = new AdvIdSource() {
            @Override
            AdvIdResult fetch(Context context) {
                return new AdvIdResult("own", "id-3", false);
            }
        };
        // With the given map and 0, the name "own" resolves to this source and its id comes back
        // in the Bundle.
        assertEquals("id-3", new AdvIdProviders(Map.of("own", own), 0).getAdvId(app, "own").getString("id"));
    }
}
