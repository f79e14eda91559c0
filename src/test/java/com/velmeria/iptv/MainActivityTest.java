/*
 * A Robolectric smoke test of MainActivity launched with TestApp.defaultIntent. On a first run it
 * must add the PlayerFragment tagged "player" inside R.id.playerframe with its surface view, show
 * the ManualSetupFragment wizard tagged "manual", and keep the head overlay gone.
 */
package com.velmeria.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import app.channels.ui.ManualSetupFragment;
import app.channels.ui.PlayerFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void showsThePlayerScreenAndTheWizardOnAFirstRun() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, TestApp.defaultIntent()).setup().get();
        // Idling lets the fragment transactions posted during start-up run before the fragments
        // are looked up by tag.
        TestApp.idle();
        PlayerFragment player = (PlayerFragment) activity.getFragmentManager().findFragmentByTag("player");
        assertTrue(player.isAdded());
        assertEquals(activity.findViewById(R.id.playerframe), ((View) player.getView().getParent()));
        assertNotNull(activity.findViewById(R.id.surface_view));
        ManualSetupFragment wizard = (ManualSetupFragment) activity.getFragmentManager().findFragmentByTag("manual");
        assertTrue(wizard.isVisible());
        assertEquals(View.GONE, activity.findViewById(R.id.headoverlay).getVisibility());
    }
}
