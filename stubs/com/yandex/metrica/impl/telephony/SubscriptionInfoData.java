// Stand-in for the Yandex metrica library's SubscriptionInfoData (outside code): one SIM subscription.
package com.yandex.metrica.impl.telephony;

public final class SubscriptionInfoData {
    public final Integer mcc;
    public final Integer mnc;
    public final boolean isRoaming;
    public final String carrierName;

    public SubscriptionInfoData(Integer mcc, Integer mnc, boolean isRoaming, String carrierName) {
        this.mcc = mcc;
        this.mnc = mnc;
        this.isRoaming = isRoaming;
        this.carrierName = carrierName;
    }
}
