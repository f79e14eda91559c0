/*
 * Robolectric tests of the ads as MainActivity wires them up from its launch intent. "setting"
 * carries the slot arrays used when Play services are present; "custom" carries the own banner and
 * interstitial JSON. The banner lives in _adBox and turns with setBannerVisible. Interstitials are
 * driven by _playerFragment.play channel changes and the ACTION_SCREEN_ON broadcast. Robolectric
 * reports Play services as absent, except where the PlayServicesPresent shadow makes the
 * availability check succeed.
 */
package com.velmeria.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import app.ads.core.BaseAdView;
import app.ads.core.IdRes;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtilLight;
import com.network.ads.Interstitial;
import com.network.ads.InterstitialController;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The ads as MainActivity sets them up from the settings, with no Play services (Robolectric's answer). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityAdsTest {
    /**
     * OWN is the shared own-banner list. CUSTOM makes both the banner and the interstitial active
     * and looping.
     */
    private static final String OWN = "\"banners\":[{\"text\":\"b1\"},{\"text\":\"b2\"}]";
    private static final String CUSTOM = "{\"banner\":{\"active\":true,\"loop\":true," + OWN + "},"
            + "\"interstitial\":{\"active\":true,\"loop\":true,\"interstitials\":[{\"text\":\"i1\"},{\"text\":\"i2\"}]}}";

    private static MainActivity start(String custom) {
        PlaylistManagerFragment.updateInterval = 0; // the settings' "time": 0
        // Storage permission is granted up front so that start-up does not stop at a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("setting", new Object[]{new Object[]{true, 2, 2, 2, 3}, new Object[]{true, 2, 2, 2, 3}})
                .putExtra("custom", custom);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Two seconds lets the first posted loads settle before a test reads _adBox.
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static String bannerText(MainActivity activity) {
        return ((TextView) activity._adBox.findViewById(IdRes.BANNER_VIEW_ID)).getText().toString();
    }

    /**
     * Channel changes as the player makes them; returns the own interstitials started (their text)
     * and the network ones closed ("network TYPE"). An own interstitial moves on when the screen
     * next comes on, so the screen comes on after each.
     */
    private static List<String> changeChannels(MainActivity activity, int count) throws Exception {
        final List<String> shown = new ArrayList<>();
        activity._screenAd.setListener(new InterstitialController.InterstitialListener() {
            public void onAdLoaded(int type) { }
            // Type -1 is the delay countdown's close, so only real network closes are recorded.
            public void onAdClosed(int type) { if (type != -1) shown.add("network " + type); }
            public void onAdFailed(int type, String error) { }
        });
        for (int i = 0; i < count; i++) {
            // Each play call is one channel change, made as the player makes it.
            activity._playerFragment.play("http://127.0.0.1/" + i + ".m3u8", true);
            idle();
            Intent started = shadowOf(activity).getNextStartedActivity();
            // Only starts of the Interstitial activity count; other started activities are
            // ignored.
            if (started != null && Interstitial.class.getName().equals(started.getComponent().getClassName())) {
                assertTrue(started.getBooleanExtra("screenOn", false));
                shown.add(new JSONObject(started.getStringExtra("interstitial")).getString("text"));
                // An own interstitial moves on only when the screen comes on. This broadcast lets
                // the next channel change show the following entry.
                activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
                idle();
            }
        }
        return shown;
    }

    @Test
    public void bannerShowsWithTheOverlaysAndMovesOnWhenHidden() {
        MainActivity activity = start(CUSTOM);
        assertTrue(activity._adBoxLoaded);
        assertEquals("b1", bannerText(activity));

        activity.setBannerVisible(true);
        assertEquals(View.VISIBLE, activity._adBox.getVisibility());
        activity.setBannerVisible(false);
        assertEquals(View.GONE, activity._adBox.getVisibility());
        idle();
        // After the banner is shown and hidden, the rotation moves from "b1" to "b2".
        assertEquals("b2", bannerText(activity));

        // an own banner that can't be shown is passed over: the next opening of an overlay shows the one after it
        activity = start("{\"banner\":{\"banners\":[{\"text\":\"A\",\"color\":\"#12345\"},{\"text\":\"B\",\"color\":\"#2E7D32\"}]}}");
        // The five-digit colour makes "A" unusable, so nothing is loaded at start. The next time
        // the banner becomes visible, "B" is loaded and shown.
        assertFalse(activity._adBoxLoaded);
        activity.setBannerVisible(true);
        idle();
        assertEquals(View.VISIBLE, activity._adBox.getVisibility());
        assertEquals("B", bannerText(activity));
    }

    @Test
    public void withoutPlayServicesOwnInterstitialsLoopOnChannelChangesAndAnInactiveBannerIsDropped() throws Exception {
        MainActivity activity = start("{\"banner\":{\"active\":false," + OWN + "},"
                + "\"interstitial\":{\"loop\":false,\"interstitials\":[{\"text\":\"i1\"},{\"text\":\"i2\"}]}}");
        // An inactive banner config leaves the box empty and unloaded.
        assertFalse(activity._adBoxLoaded);
        assertEquals(0, activity._adBox.getChildCount());
        // Although loop is false, with no network slot the own entries repeat: four changes give
        // i1, i2, i1, i2.
        assertEquals(List.of("i1", "i2", "i1", "i2"), changeChannels(activity, 4));
    }

    @Test
    @Config(shadows = PlayServicesPresent.class, instrumentedPackages = "com.google.android.gms.common.GooglePlayServicesUtilLight")
    public void withPlayServicesTheSettingsSlotsTakeTurnsWithTheOwnAds() throws Exception {
        MainActivity activity = start(CUSTOM);
        assertEquals("b1", bannerText(activity));
        activity.setBannerVisible(true);
        activity.setBannerVisible(false);
        idle();
        // The second banner turn is a network BaseAdView; the third goes back to the own "b2".
        assertTrue(activity._adBox.getChildAt(0) instanceof BaseAdView);
        activity.setBannerVisible(true);
        activity.setBannerVisible(false);
        idle();
        assertEquals("b2", bannerText(activity));

        // Own interstitials take turns with the settings' type 2 network slot.
        assertEquals(List.of("i1", "network 2", "i2", "network 2"), changeChannels(activity, 4));
    }

    /** A device with Play services: the check under GoogleApiAvailability answers SUCCESS. */
    @Implements(GooglePlayServicesUtilLight.class)
    public static class PlayServicesPresent {
        @Implementation
        protected static int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
            // SUCCESS makes the app treat Play services as available.
            return ConnectionResult.SUCCESS;
        }
    }
}
