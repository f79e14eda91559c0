/*
 * Robolectric tests of InterstitialController, which alternates own interstitials with network
 * slots. An own interstitial is the Interstitial activity started with the entry's JSON in its
 * "interstitial" extra. Every listener call is logged in events. showNext checks canShow, shows,
 * runs the looper, and tells the kind apart by whether an activity was started. Tests cover slot
 * loading, failure wrap-around, canShow starting a load, the own/network turns with onScreenOn
 * advancing own entries, the start delay, and repeated release.
 */
package com.network.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InterstitialControllerTest {
    private Activity activity;
    private InterstitialController controller;
    /** Listener calls as "loaded 2", "closed -1", "failed 1 Invalid request". */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        controller = new InterstitialController(activity);
        controller.setListener(new InterstitialController.InterstitialListener() {
            public void onAdLoaded(int type) { events.add("loaded " + type); }
            public void onAdClosed(int type) { events.add("closed " + type); }
            public void onAdFailed(int type, String error) { events.add("failed " + type + " " + error); }
        });
    }

    private static void idle() {
        // Two seconds of looper time lets posted load and close callbacks run before a test reads
        // events.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Shows when canShow allows and returns the own entry's text, "network", or null. */
    private String showNext() throws Exception {
        // A null result means canShow refused; the delay test relies on this while its countdown
        // runs.
        if (!controller.canShow()) return null;
        controller.show(activity);
        idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        // No started activity means a network ad was shown. Otherwise the own entry's text is read
        // back from the JSON extra.
        return started == null ? "network" : new JSONObject(started.getStringExtra("interstitial")).getString("text");
    }

    private static JSONObject config(boolean loop) throws Exception {
        // Two own entries, "a" and "b"; loop decides whether they repeat once the pass ends.
        return new JSONObject("{\"loop\":" + loop + ",\"interstitials\":[{\"text\":\"a\"},{\"text\":\"b\"}]}");
    }

    @Test
    public void networkSlotsLoadAndShowThroughTheStandIns() throws Exception {
        controller.addSlot(1, "unit");
        controller.addSlot(3);
        controller.loadAd();
        idle();
        assertEquals("network", showNext());
        // After the close, the same type 1 slot loads again so that the next show is ready. No
        // type 3 event appears, because slot 1 never failed.
        assertEquals(List.of("loaded 1", "closed 1", "loaded 1"), events);
    }

    @Test
    public void loadFailuresMoveToTheNextSlotAndWrapAround() {
        controller.setListener(new InterstitialController.InterstitialListener() {
            public void onAdLoaded(int type) { }
            public void onAdClosed(int type) { }
            public void onAdFailed(int type, String error) {
                events.add("failed " + type + " " + error);
                // As in the banner test, the third failure is slot 1 after wrapping, and releasing
                // there ends the chain at three entries.
                if (events.size() == 3) controller.release(); // every slot fails: stop the round
            }
        });
        controller.addSlot(1, "");
        controller.addSlot(2, "");
        controller.loadAd();
        idle();
        assertEquals(List.of("failed 1 Invalid request", "failed 2 Invalid request", "failed 1 Invalid request"), events);
    }

    @Test
    public void canShowStartsALoadWhenTheSlotIsNotReady() {
        controller.addSlot(2, "unit");
        // canShow answers false for a slot that is not loaded, but it starts the load. "loaded 2"
        // appears only after the looper runs, and canShow is true from then on.
        assertFalse(controller.canShow());
        assertFalse(controller.isReady());
        idle();
        assertEquals(List.of("loaded 2"), events);
        assertTrue(controller.canShow());
    }

    @Test
    public void ownAndNetworkTakeTurnsAndANonLoopingPassEnds() throws Exception {
        controller.addSlot(3);
        controller.applyConfig(true, config(false));
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            shown.add(showNext());
            // An own interstitial moves on only when the screen comes on; a network one on dismissal
            if (!shown.get(i).equals("network")) {
                controller.onScreenOn();
                idle();
            }
        }
        // Trace: "a", network, "b", network. The non-looping pass is then over, so the last two
        // shows are network ones.
        assertEquals(List.of("a", "network", "b", "network", "network", "network"), shown);
    }

    @Test
    public void aDelayBlocksShowingUntilTheCountdownEnds() throws Exception {
        controller.setDelay(3);
        controller.applyConfig(true, config(true));
        // While the three-second delay counts down, canShow refuses, so showNext returns null.
        assertNull(showNext());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // The end of the countdown is reported as onAdClosed with type -1; only after that does
        // the own entry "a" show.
        assertEquals("closed -1", events.get(0));
        assertEquals("a", showNext());
        controller.release();
    }

    @Test
    public void releaseDetachesEverySlotAndMayBeRepeated() {
        controller.addSlot(3);
        controller.loadAd();
        idle();
        controller.release();
        // A second release on a released controller must not throw.
        controller.release();

        InterstitialController two = new InterstitialController(activity);
        two.addSlot(2, ""); // fails, so the type 3 slot loads
        two.addSlot(3);
        two.loadAd();
        idle();
        two.show(activity);
        two.release(); // while the type 3 ad is up: its close must reach no one
        idle();
    }
}
