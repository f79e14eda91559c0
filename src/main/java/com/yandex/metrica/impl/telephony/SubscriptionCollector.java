/*
 * Reads the device's active SIM subscriptions through SubscriptionManager and turns each
 * SubscriptionInfo into a SubscriptionInfoData holding MCC, MNC, a roaming flag and the carrier
 * name. The lookup goes through SystemServiceHelper with a lambda that calls
 * getActiveSubscriptionInfoList. A null list from that lookup produces the CollectionUtils empty
 * list instead of being passed on.
 */
package com.yandex.metrica.impl.telephony;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import com.yandex.metrica.DoNotInline;

import java.util.ArrayList;
import java.util.List;

import com.yandex.metrica.impl.telephony.CollectionUtils;

/**
 * TargetApi only silences lint for calls above the minimum SDK and adds no run-time version check.
 */
@TargetApi(Build.VERSION_CODES.M)
@DoNotInline
public final class SubscriptionCollector {

    /**
     * The private constructor blocks other instances, though getActiveSubscriptions is static and
     * needs none.
     */
    public static final SubscriptionCollector INSTANCE = new SubscriptionCollector();

    private SubscriptionCollector() {
    }

    public static final List<SubscriptionInfoData> getActiveSubscriptions(final Context context) {
        // The lambda runs against the SubscriptionManager obtained for
        // TELEPHONY_SUBSCRIPTION_SERVICE, and the two trailing strings go to the helper unchanged.
        final List<SubscriptionInfo> activeSubscriptionInfoList = (List<SubscriptionInfo>) SystemServiceHelper.getService(
                (SubscriptionManager subscriptionManager) -> subscriptionManager.getActiveSubscriptionInfoList(),
                context,
                Context.TELEPHONY_SUBSCRIPTION_SERVICE,
                "getting active subcription info list",
                "SubscriptionManager"
        );
        if (activeSubscriptionInfoList != null) {
            // The helper gets both the source list and 10 when working out the starting capacity.
            final List<SubscriptionInfoData> result = new ArrayList<SubscriptionInfoData>(
                    CollectionUtils.sizeOrDefault(activeSubscriptionInfoList, 10));
            for (final SubscriptionInfo activeSubscriptionInfo: activeSubscriptionInfoList) {
                // A null carrier name stays null instead of becoming the text "null".
                final CharSequence carrierName = activeSubscriptionInfo.getCarrierName();
                // From API 29 the int getMcc/getMnc are deprecated, so SubscriptionCompat supplies
                // those values there. Roaming counts only when getDataRoaming equals
                // DATA_ROAMING_ENABLE.
                result.add(
                        new SubscriptionInfoData(
                                SystemServiceHelper.isSdkAtLeast(Build.VERSION_CODES.Q) ?
                                        SubscriptionCompat.getMcc(activeSubscriptionInfo) :
                                        Integer.valueOf(activeSubscriptionInfo.getMcc()),
                                SystemServiceHelper.isSdkAtLeast(Build.VERSION_CODES.Q) ?
                                        SubscriptionCompat.getMnc(activeSubscriptionInfo) :
                                        Integer.valueOf(activeSubscriptionInfo.getMnc()),
                                activeSubscriptionInfo.getDataRoaming() == SubscriptionManager.DATA_ROAMING_ENABLE,
                                carrierName != null ? carrierName.toString() : null
                        )
                );
            }
            // Entries keep the system list's order, one per subscription, so an empty system list
            // gives an empty result.
            return result;
        }
        return CollectionUtils.emptyList();
    }
}
