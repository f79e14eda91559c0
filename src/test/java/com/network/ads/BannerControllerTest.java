/*
 * Robolectric tests of BannerController, which fills a LinearLayout box either with an own banner
 * (a TextView found by IdRes.BANNER_VIEW_ID) or with a network BaseAdView. setUp builds a fresh
 * activity, box and controller for each test and records every failure in failures as "type
 * error". Tests add slots, may apply an own-banner config, call load and then run the main looper,
 * because the controller posts its work there. showAndHide repeats the overlays' resume and pause,
 * which moves the rotation to its next entry.
 */
package com.network.ads;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;
import app.ads.core.BaseAdView;
import app.ads.core.IdRes;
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
public class BannerControllerTest {
    private Activity activity;
    private LinearLayout box;
    private BannerController banner;
    private final List<String> failures = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        box = new LinearLayout(activity);
        banner = new BannerController(activity, box);
        banner.setListener(new BannerController.BannerListener() {
            public void onAdLoaded(int type) { }
            public void onAdFailed(int type, String error) {
                failures.add(type + " " + error);
                // The third failure is slot 1 again after wrapping round. Releasing there keeps
                // failures at exactly the three entries the failure test expects.
                if (failures.size() == 3) banner.release(); // every slot fails: stop the round
            }
        });
    }

    /** What the box shows: an own banner's text or "network"; then it is shown and hidden as the overlays do. */
    private String showAndHide() {
        // A second of looper time lets posted loads and view swaps run before the box is read. A
        // BaseAdView as child 0 means a network slot is showing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        String shown = box.getChildAt(0) instanceof BaseAdView ? "network"
                : ((TextView) box.findViewById(IdRes.BANNER_VIEW_ID)).getText().toString();
        // One resume and pause is one show and hide; the hide advances the rotation, so the next
        // call sees the following entry.
        banner.resume();
        banner.pause();
        return shown;
    }

    @Test
    public void ownAndNetworkTakeTurnsAndANonLoopingPassEnds() throws Exception {
        banner.addSlot(3);
        banner.applyConfig(true, new JSONObject("{\"loop\":false,\"banners\":["
                + "{\"text\":\"a\",\"color\":\"#102030\",\"link\":\"https://example.com/a\"},{\"text\":\"b\"}]}"));
        banner.load();
        shadowOf(Looper.getMainLooper()).idle();
        TextView own = box.findViewById(IdRes.BANNER_VIEW_ID);
        // "#102030" comes back as the opaque colour 0xff102030, so a six-digit colour string gets
        // full alpha.
        assertEquals(0xff102030, ((ColorDrawable) own.getBackground()).getColor());
        own.performClick();
        // Clicking the own banner starts an activity whose data is the entry's link.
        assertEquals("https://example.com/a", shadowOf(activity).getNextStartedActivity().getDataString());

        List<String> shown = new ArrayList<>();
        for (int i = 0; i < 5; i++)
            shown.add(showAndHide());
        // Trace: own "a", network, own "b", network. The non-looping pass has then used both own
        // entries, so only the network slot shows after that.
        assertEquals(List.of("a", "network", "b", "network", "network"), shown);
    }

    @Test
    public void loadFailuresMoveToTheNextSlotAndWrapAround() {
        // An empty unit id makes each load fail with "Invalid request". A failure moves on to the
        // next slot, and after slot 2 it wraps back to slot 1.
        banner.addSlot(1, "");
        banner.addSlot(2, "");
        banner.load();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("1 Invalid request", "2 Invalid request", "1 Invalid request"), failures);
        // With every load failing, no view is ever added to the box.
        assertEquals(0, box.getChildCount());
    }
}
