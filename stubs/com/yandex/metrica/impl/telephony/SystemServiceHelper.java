// Stand-in for the Yandex metrica library's SystemServiceHelper (outside code): guarded system service calls.
package com.yandex.metrica.impl.telephony;

import android.content.Context;
import android.os.Build;
import android.util.Log;

public final class SystemServiceHelper {

    public interface FunctionWithThrowable<T, S> {
        S apply(T service) throws Throwable;
    }

    private SystemServiceHelper() {
    }

    public static boolean isSdkAtLeast(int sdk) {
        return Build.VERSION.SDK_INT >= sdk;
    }

    /**
     * Applies the function to the named system service. Null when the service is missing or the call
     * throws (a SecurityException without the permission, for example).
     */
    @SuppressWarnings("unchecked")
    public static <T, S> S getService(FunctionWithThrowable<T, S> function, Context context, String serviceName,
                                      String whileWhat, String serviceType) {
        try {
            T service = (T) context.getSystemService(serviceName);
            if (service != null) {
                return function.apply(service);
            }
            Log.w("SystemServiceHelper", serviceType + " is null while " + whileWhat);
        } catch (Throwable e) {
            Log.w("SystemServiceHelper", "Exception while " + whileWhat, e);
        }
        return null;
    }
}
