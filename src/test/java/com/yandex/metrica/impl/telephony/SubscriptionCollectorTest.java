/*
 * Feeds Robolectric's SubscriptionManager shadow fake SIMs and checks what
 * SubscriptionCollector.getActiveSubscriptions makes of them. The result holds one
 * SubscriptionInfoData per active SIM, in list order, with mcc and mnc as Integers. Roaming is set
 * only when the data-roaming value is 1, and the carrier name passes through even when it is null.
 * A null list from the manager gives an empty list. collect installs the SIMs and reads the result
 * in one step, so each test only builds SIMs and asserts on the entries.
 */
package com.yandex.metrica.impl.telephony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionCollectorTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * mcc and mnc go in as strings, the form the collector parses on API 29 and up.
     */
    private static SubscriptionInfo sim(int id, String mcc, String mnc, int roaming, String carrier) {
        return SubscriptionInfoBuilder.newBuilder().setId(id).setMcc(mcc).setMnc(mnc).setDataRoaming(roaming)
                .setCarrierName(carrier).buildSubscriptionInfo();
    }

    private List<SubscriptionInfoData> collect(SubscriptionInfo... sims) {
        // A null array becomes a null list rather than an empty one, so the collector's handling
        // of a null answer is exercised.
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(
                sims == null ? null : List.of(sims));
        return SubscriptionCollector.getActiveSubscriptions(app);
    }

    @Test
    public void oneEntryPerActiveSimInOrder() {
        List<SubscriptionInfoData> list = collect(sim(1, "250", "99", 0, "Beeline"), sim(2, "310", "260", 0, "T"));
        assertEquals(2, list.size());
        SubscriptionInfoData first = list.get(0);
        // The strings "250" and "99" come back as the Integers 250 and 99.
        assertEquals(Integer.valueOf(250), first.mcc);
        assertEquals(Integer.valueOf(99), first.mnc);
        assertFalse(first.isRoaming);
        assertEquals("Beeline", first.carrierName);
        assertEquals(Integer.valueOf(310), list.get(1).mcc);
    }

    @Test
    public void nullListGivesEmptyList() {
        // The cast makes the varargs array itself null, rather than an array holding one null
        // element.
        assertTrue(collect((SubscriptionInfo[]) null).isEmpty());
    }

    @Test
    public void roamingOnlyWhenOne() {
        // Of the values 1 and 2, only 1 yields isRoaming true.
        List<SubscriptionInfoData> list = collect(sim(1, "250", "01", 1, "A"), sim(2, "250", "01", 2, "A"));
        assertTrue(list.get(0).isRoaming);
        assertFalse(list.get(1).isRoaming);
    }

    @Test
    public void nullCarrierNameStaysNull() {
        // A null carrier name stays null rather than becoming an empty string.
        assertNull(collect(sim(1, "250", "01", 0, null)).get(0).carrierName);
    }

    // API 29+: mcc and mnc come from the strings, so a leading zero parses and a missing one is null, not 0.
    @Test
    public void mccMncFromStringsOnApi29() {
        SubscriptionInfoData data = collect(sim(1, null, "01", 0, "A")).get(0);
        assertNull(data.mcc);
        assertEquals(Integer.valueOf(1), data.mnc);
    }
}
