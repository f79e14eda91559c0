/*
 * Robolectric tests of the Interstitial activity, started with an entry's JSON in "interstitial"
 * and a "screenOn" flag. start builds and sets up the activity from that intent. root returns the
 * first child of the content view: child 0 is the ad text and child 1 the close control. The tests
 * check the fullscreen and keep-screen-on window flags, that a click on the ad opens its link,
 * that closing finishes the activity, and that unreadable JSON finishes it at once.
 */
package com.network.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {

    private static Interstitial start(String json, boolean screenOn) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Interstitial.class)
                .putExtra("interstitial", json).putExtra("screenOn", screenOn);
        return Robolectric.buildActivity(Interstitial.class, intent).setup().get();
    }

    private static ViewGroup root(Interstitial activity) {
        // The ad's layout is the only child reached through android.R.id.content; tests index into
        // it by position.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void showsTheEntryFullScreenOpensItsLinkAndCloses() {
        Interstitial activity = start("{\"text\":\"Hello\",\"color\":\"#0D47A1\",\"link\":\"https://example.com/x\"}", true);
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // FLAG_KEEP_SCREEN_ON follows the screenOn extra, which is true here.
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        TextView ad = (TextView) root(activity).getChildAt(0);
        assertEquals("Hello", ad.getText().toString());

        ad.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.com/x", opened.getDataString());
        // Child 1 is the close control; clicking it finishes the activity.
        root(activity).getChildAt(1).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutLinkOrScreenOnNothingOpensAndTheScreenMaySleep() {
        Interstitial activity = start("{\"text\":\"Plain\"}", false);
        // With screenOn false, the keep-screen-on flag stays clear.
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        root(activity).getChildAt(0).performClick();
        // An entry without a link starts nothing when clicked.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // JSON that cannot be parsed makes the activity finish during setup.
        assertTrue(start("not json", false).isFinishing());
    }
}
