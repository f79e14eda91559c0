/*
 * Checks that StartActivity turns served settings into the extras it starts MainActivity with, and
 * that it falls back to fixed defaults when nothing answers. launch sets up StartActivity and
 * idles the main looper until the activity is finishing and has started another one. It asserts
 * that the started activity is MainActivity and returns that intent, and both tests read the
 * "setting" table and the "custom" string from it. The first test serves the settings from a local
 * HTTP server and also checks the request's User-Agent and a static interval. It restores that
 * interval afterwards so the change does not leak into later tests.
 */
package com.velmeria.iptv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    private Intent launch() throws Exception {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent[] next = new Intent[1];
        // The lambda stores the started intent in next[0] as a side effect, through an array
        // because a lambda can only capture effectively final locals; both parts must hold, and if
        // they don't within 15 s idleUntil throws an AssertionError.
        TestApp.idleUntil(() -> start.isFinishing() && (next[0] = shadowOf(start).getNextStartedActivity()) != null, 15000);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    @Test
    public void handsMainActivityTheServedSettings() throws Exception {
        // The expected rows below show how served arrays combine with the default row {true, 2, 2,
        // 2, 3}: served values fill the leading slots and the rest keep their defaults, so [true,
        // 1, 4] gives {true, 1, 4, 2, 3} and [false, 3] gives {false, 3, 2, 2, 3}; "time" 7 ends
        // up in PlaylistManagerFragment.updateInterval.
        String body = "{\"com.velmeria.iptv\": {\"data\": [{\"activeB\": [true, 1, 4], \"activeF\": [false, 3]}],"
                + " \"custom\": {\"banner\": {\"active\": false}}, \"time\": 7}}";
        // Bound to loopback port 8731; if that port is taken, create throws and the test fails
        // before anything launches.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8731), 0);
        String[] agent = new String[1];
        server.createContext("/setting.json", exchange -> {
            // The handler runs on the server's own thread, so the header is passed back through an
            // array for the User-Agent check after the launch.
            agent[0] = exchange.getRequestHeaders().getFirst("User-Agent");
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The declared length is the UTF-8 byte count, which is what the response must carry;
            // a string length would differ for non-ASCII text.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        try {
            Intent intent = launch();
            Object[] table = (Object[]) intent.getSerializableExtra("setting");
            // Row 0 holds the activeB values and row 1 the activeF values.
            assertArrayEquals(new Object[]{true, 1, 4, 2, 3}, (Object[]) table[0]);
            assertArrayEquals(new Object[]{false, 3, 2, 2, 3}, (Object[]) table[1]);
            assertEquals(false, new JSONObject(intent.getStringExtra("custom")).getJSONObject("banner").getBoolean("active"));
            assertEquals(7, PlaylistManagerFragment.updateInterval);
            assertTrue(agent[0], agent[0].startsWith("Mozilla/5.0 (Windows NT "));
            // MainActivity takes what the launcher hands it.
            assertNotNull(Robolectric.buildActivity(MainActivity.class, intent).setup().get()._screenAd);
        } finally {
            // stop(0) closes at once without waiting for open exchanges; updateInterval goes back
            // to 20 even when an assertion failed.
            server.stop(0);
            PlaylistManagerFragment.updateInterval = 20;
        }
    }

    @Test
    public void fallsBackToTheDefaultTableWhenNothingAnswers() throws Exception {
        // No server is started here, so both rows come out as {true, 2, 2, 2, 3}, the same table
        // TestApp.defaultIntent builds, and no custom string is handed over.
        Intent intent = launch();
        Object[] table = (Object[]) intent.getSerializableExtra("setting");
        assertArrayEquals(new Object[]{true, 2, 2, 2, 3}, (Object[]) table[0]);
        assertArrayEquals(new Object[]{true, 2, 2, 2, 3}, (Object[]) table[1]);
        assertNull(intent.getStringExtra("custom"));
    }
}
