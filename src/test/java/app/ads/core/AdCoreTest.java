/*
 * Robolectric unit tests for the ad core classes: error responses rendered as JSON, the resume
 * task's exception handling, request-configuration defaults and copying, video flags, and a value
 * holder handed between threads.
 */
package app.ads.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import adclient.AdSession;
import com.google.android.gms.ads.internal.client.zzfk;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdCoreTest {

    @Test
    public void errorResponseWritesItsCauseChainAndResponseInfoAsIndentedJson() throws Exception {
        ApiResponse cause = new ApiResponse(2, "Network", "offline", null);
        String text = new ErrorResponse(3, "No fill", "nothing to show", cause, new ResponseInfo("r-1")).toString();

        // The two-space indent shows the JSON is pretty-printed, not just valid.
        assertTrue(text.contains("\n  \"Code\": 3"));
        JSONObject json = new JSONObject(text);
        assertEquals("No fill", json.getString("Reason"));
        assertEquals("nothing to show", json.getString("Message"));
        assertEquals(2, json.getJSONObject("Cause").getInt("Code"));
        // A missing cause is written as the string "null" rather than omitted, and so is a missing
        // response info below.
        assertEquals("null", json.getJSONObject("Cause").getString("Cause"));
        assertEquals("r-1", json.getJSONObject("Response Info").getString("Response ID"));
        assertEquals("null", new JSONObject(new ErrorResponse(1, "a", "b", null, null).toString()).getString("Response Info"));
        assertEquals(3, new ErrorResponse(3, "a", "b", null, null).getCode());
    }

    @Test
    public void resumeTaskLogsOnlyIllegalStateException() {
        final int[] resumed = {0};
        // A counting resume action shows the task calls resume exactly once.
        new AdViewResumeTask(new BaseAdView(RuntimeEnvironment.getApplication(), () -> resumed[0]++)).run();
        assertEquals(1, resumed[0]);

        IllegalStateException state = new IllegalStateException("destroyed");
        new AdViewResumeTask(new BaseAdView(RuntimeEnvironment.getApplication(), () -> { throw state; })).run();
        // The IllegalStateException is caught and logged through ExceptionLogger, with the place
        // it was caught as the message.
        ShadowLog.LogItem item = ShadowLog.getLogsForTag("ExceptionLogger").get(0);
        assertEquals("BaseAdView.resume", item.msg);
        assertSame(state, item.throwable);

        // Any other exception escapes the task unlogged, which the unchanged log count confirms.
        try {
            new AdViewResumeTask(new BaseAdView(RuntimeEnvironment.getApplication(), () -> { throw new IllegalArgumentException(); })).run();
            fail();
        } catch (IllegalArgumentException expected) {
        }
        assertEquals(1, ShadowLog.getLogsForTag("ExceptionLogger").size());
    }

    @Test
    public void builderDefaultsAndCopies() {
        RequestConfiguration config = new RequestConfiguration.RequestConfigurationBuilder().build();
        // A builder with nothing set yields -1 for both limits, an empty rating and
        // TriState.DEFAULT.
        assertEquals(-1, config.getMaxValue());
        assertEquals(-1, config.getMaxCount());
        assertEquals("", config.getContentRating());
        assertEquals(RequestConfiguration.TriState.DEFAULT, config.getTagForChildDirected());
        assertEquals(2, RequestConfiguration.TriState.DISABLED.getValue());

        List<String> ids = config.getTestDeviceIds();
        // Changing the returned list leaves the configuration untouched, so the getter hands out a
        // copy.
        ids.add("device");
        assertTrue(config.getTestDeviceIds().isEmpty());
        try {
            // The shared set of allowed ratings is unmodifiable.
            RequestConfiguration.ALLOWED_CONTENT_RATINGS.add("X");
            fail();
        } catch (UnsupportedOperationException expected) {
        }
    }

    @Test
    public void videoFlagsCopyTheParcelOnce() {
        zzfk parcel = new zzfk();
        parcel.b = true;
        parcel.d = true;
        VideoFlags flags = new VideoFlags(parcel);
        // Changes to the parcel after construction must not reach the flags, which keep the values
        // read when they were built.
        parcel.b = false;
        parcel.c = true;

        assertTrue(flags.isStartMuted());
        assertFalse(flags.isCustomControls());
        assertTrue(flags.isClickToExpand());
        try {
            // A null parcel is rejected at construction with a NullPointerException.
            new VideoFlags(null);
            fail();
        } catch (NullPointerException expected) {
        }
    }

    @Test
    public void holderHandsTheValueAcrossThreads() throws Exception {
        SynchronizedHolder holder = new SynchronizedHolder();
        // A new holder starts empty.
        assertNull(holder.getValue());
        AdSession session = new AdSession();
        Thread writer = new Thread(() -> holder.setValue(session));
        writer.start();
        // join orders the writer's set before the read, so the read must see the stored session.
        writer.join();
        assertSame(session, holder.getValue());
    }
}
