/*
 * Drives the player screen through MainActivity the way a user would, against a loopback HTTP
 * server that answers stream requests and counts them per path. Each test seeds the playlist,
 * guide and groups through TestApp, starts the activity, then sends taps, drags, wheel events and
 * clicks found by visible text. It checks view visibility, preferences and database columns. Time
 * is moved forward with the main looper shadow's idleFor, so the 5 s header, 25 s info panel and
 * 10 s retry timeouts are checked without real waiting.
 */
package com.velmeria.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The player screen as a user drives it, MainActivity started as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
// PlayerFragment's System.currentTimeMillis (the 10 s retry window) then follows the paused looper's clock.
@Config(instrumentedPackages = "app.channels.ui")
public class PlayerScreenTest {

    /**
     * One hour in milliseconds, used for guide programme times and lastRun offsets; for example 49
     * * HOUR is 176,400,000 ms, just past the 48-hour rating threshold.
     */
    private static final long HOUR = 3600000L;
    private HttpServer server;
    /**
     * The server's handler thread writes these counts and the test thread reads them, so the map
     * is concurrent and the counters are atomic. Entries appear only on a path's first request.
     * JUnit makes a new instance per test, so counts never carry over between tests.
     */
    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();

    /** Streams on 127.0.0.1: paths starting with /live answer bytes, any other path 404. */
    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, and backlog 0 asks for the default; url() reads
        // the real port back from the bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The request is counted before it is answered, so 404 paths are counted too. The
            // retry test depends on this to count its attempts on /gone.
            hits.computeIfAbsent(path, k -> new AtomicInteger()).incrementAndGet();
            byte[] body = new byte[1024];
            // A length of -1 sends a 404 with no body; /live paths get a 200 with 1024 zero bytes,
            // enough for the player to treat the stream as reachable.
            exchange.sendResponseHeaders(path.startsWith("/live") ? 200 : 404, path.startsWith("/live") ? body.length : -1);
            if (path.startsWith("/live")) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop() {
        // Delay 0 stops at once without waiting for open exchanges; every test creates a fresh
        // server in serve().
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private int hits(String path) {
        AtomicInteger n = hits.get(path);
        // A path that was never requested has no entry and counts as 0.
        return n == null ? 0 : n.get();
    }

    // ---- play the current channel ----

    @Test
    public void playsTheStoredChannelOnceStorageIsAllowed() throws Exception {
        TestApp.playlist("tv", true, "One", url("/live1"), "Two", url("/live2"));
        // manual=true skips the setup wizard, and a lastRun of now keeps the rating prompt hidden.
        // channelid 2 selects the second channel, so only /live2 should be fetched.
        TestApp.mainPreferences().edit().putBoolean("manual", true).putLong("lastRun", System.currentTimeMillis())
                .putInt("channelid", 2).commit();
        // Built directly rather than through startWithLastRun, so storage is not yet granted.
        // Start-up asks for it with request code 2048 and must not open a stream before the
        // answer.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, TestApp.defaultIntent()).setup().get();
        TestApp.idle();
        assertEquals(2048, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(0, hits("/live2"));

        // Granting the permission starts playback; the spinner shows until the stream answers.
        TestApp.allow(activity);
        View spinner = activity.findViewById(R.id.progress_bar);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        TestApp.idleUntil(() -> spinner.getVisibility() == View.GONE, 5000);
        assertEquals(url("/live2"), activity._currentUrl);
        // Exactly one request to /live2 and none to /live1 shows that only the stored channel was
        // opened.
        assertEquals(1, hits("/live2"));
        assertEquals(0, hits("/live1"));
        assertEquals(View.GONE, activity.findViewById(R.id.hint_text).getVisibility());
    }

    @Test
    public void anUnreachableStreamIsRetriedForTenSecondsThenTheHintShows() throws Exception {
        // The server answers /gone with 404, so the stream never starts and the player keeps
        // retrying.
        TestApp.playlist("tv", true, "One", url("/gone"));
        MainActivity activity = TestApp.startMain().get();
        View spinner = activity.findViewById(R.id.progress_bar), hint = activity.findViewById(R.id.hint_text);
        // At least three attempts happen while the spinner stays up and the hint stays hidden.
        TestApp.idleUntil(() -> hits("/gone") >= 3, 5000);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        assertEquals(View.GONE, hint.getVisibility());

        // Moving the looper clock 10001 ms puts it just past the 10 s retry window, which the
        // instrumented fragment reads through System.currentTimeMillis.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10001));
        TestApp.idleUntil(() -> hint.getVisibility() == View.VISIBLE, 5000);
        assertEquals(View.GONE, spinner.getVisibility());
        // Once the hint shows, the retries stop: after 100 ms of real time and an idle, the
        // request count is still the same.
        int tries = hits("/gone");
        Thread.sleep(100);
        TestApp.idle();
        assertEquals(tries, hits("/gone"));
    }

    // ---- taps on the video and on the strip ----

    @Test
    public void aTapShowsTheHeaderForFiveSecondsAndTheStripOpensTheChannelMenu() {
        long now = System.currentTimeMillis();
        TestApp.playlist("tv", true, "One", url("/live1"));
        // The current programme began 10 minutes ago and ends in 20, so it is 30 minutes long; the
        // next one, "Film", follows it.
        guide("One", "News", "Daily news", now - 10 * 60000, now + 20 * 60000);
        guide("One", "Film", "", now + 20 * 60000, now + 2 * HOUR);
        MainActivity activity = TestApp.startMain().get();

        tapVideo(activity);
        // Each tap on the video toggles the header: the first shows it, the second hides it and
        // the third shows it again.
        View header = activity.findViewById(R.id.headoverlay);
        tapVideo(activity);
        assertEquals(View.GONE, header.getVisibility());
        tapVideo(activity);
        assertEquals(View.VISIBLE, header.getVisibility());
        SimpleDateFormat hm = new SimpleDateFormat("HH:mm");
        assertEquals("One", text(activity, R.id.headtitle));
        assertEquals("One", text(activity, R.id.headname));
        assertEquals("News", text(activity, R.id.headdesc));
        assertEquals(hm.format(now - 10 * 60000), text(activity, R.id.headstart));
        assertEquals(hm.format(now + 20 * 60000), text(activity, R.id.headend));
        assertEquals("Next - " + hm.format(now + 20 * 60000) + " Film", text(activity, R.id.headnext));
        // The date reads as a capitalised three-letter day, a dot, the day number, a capitalised
        // month name, a dot, a four-digit year and HH:mm.
        assertTrue(text(activity, R.id.headdate).matches("[A-Z][a-z]{2}\\.\\d+ [A-Z][a-z]+\\. \\d{4} \\d\\d:\\d\\d"));
        android.widget.ProgressBar progress = activity.findViewById(R.id.headprogress);
        // A max of 180 fits 10-second steps over the 1800 s programme, and 600 s elapsed gives 60.
        // A step boundary crossed during the test gives 61.
        assertEquals(180, progress.getMax());
        assertTrue(progress.getProgress() == 60 || progress.getProgress() == 61);
        // The channel has no logo, so the header shows the l_none drawable.
        assertEquals(R.drawable.l_none, shadowOf(((ImageView) activity.findViewById(R.id.headlogo)).getDrawable()).getCreatedFromResId());

        // tapVideo already idled 200 ms, so at 4700 ms more the header has been up 4900 ms and
        // stays visible. The next 100 ms reaches 5000 ms and hides it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4700));
        assertEquals(View.VISIBLE, header.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.GONE, header.getVisibility());

        View strip = activity.findViewById(R.id.next_channel_layout);
        // A tap at the strip's centre opens the "mall" channel menu, and a second tap there closes
        // it again.
        tap(activity, strip.getLeft() + strip.getWidth() / 2f, strip.getHeight() / 2f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertNotNull(activity.getFragmentManager().findFragmentByTag("mall"));
        tap(activity, strip.getLeft() + strip.getWidth() / 2f, strip.getHeight() / 2f);
        TestApp.idle();
        assertNull(activity.getFragmentManager().findFragmentByTag("mall"));
    }

    // ---- header buttons ----

    @Test
    public void headerButtonsOpenTheInfoPanelTheFooterAndTheGuide() {
        long now = System.currentTimeMillis();
        TestApp.playlist("tv", true, "One", url("/live1"));
        guide("One", "News", "Daily news", now - 10 * 60000, now + 20 * 60000);
        MainActivity activity = TestApp.startMain().get();

        tapVideo(activity);
        // The info button swaps the header for the info panel, filled from the current programme's
        // title and description.
        click(activity, R.string.header_info);
        View info = activity.findViewById(R.id.infooverlay);
        assertEquals(View.VISIBLE, info.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.headoverlay).getVisibility());
        assertEquals("News", text(activity, R.id.infotitle));
        assertEquals("Daily news", text(activity, R.id.infodesc));
        // The info panel stays up for 24 s and is gone at 25 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(24));
        assertEquals(View.VISIBLE, info.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, info.getVisibility());

        tapVideo(activity);
        click(activity, R.string.header_more);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.footerview).getVisibility());

        // The programme button closes the footer within 150 ms and places the "epg" guide fragment
        // in the frmrgn container.
        click(activity, R.string.header_program);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertEquals(View.GONE, activity.findViewById(R.id.footerview).getVisibility());
        Fragment guide = activity.getFragmentManager().findFragmentByTag("epg");
        assertEquals(activity.findViewById(R.id.frmrgn), guide.getView().getParent());

        // a slow drag across the programmes follows the finger; a cancelled touch, then another, stays usable
        View epg = guide.getView().findViewById(R.id.epg_show);
        // x is midway between the channel column's edge and the view's right edge, so it lies
        // inside the programme grid. y is 20 px below the header row.
        int x = (activity.getResources().getDimensionPixelSize(R.dimen.channelColumnWidth) + epg.getWidth()) / 2;
        int y = activity.getResources().getDimensionPixelSize(R.dimen.headerHeight) + 20, from = epg.getScrollX();
        // The drag direction depends on the room available. Past 100 px of scroll, the finger
        // moves right 5 px a step, which scrolls back; otherwise it moves left.
        int d = from > 100 ? 5 : -5;
        long t = SystemClock.uptimeMillis();
        // One DOWN and four MOVEs, 200 ms apart, move the finger 4 * d px in all, slowly enough to
        // be followed rather than flung.
        for (int i = 0; i <= 4; i++)
            epg.dispatchTouchEvent(MotionEvent.obtain(t, t + 200 * i, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x + d * i, y, 0));
        // The content follows the finger exactly; for example, with d = 5 the scroll ends at from
        // - 20.
        assertEquals(from - 4 * d, epg.getScrollX());
        // A lone CANCEL, then a DOWN and a CANCEL, must be handled without throwing. No assertion
        // follows.
        for (int action : new int[]{MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_CANCEL})
            epg.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, action, x, y, 0));
    }

    // ---- footer actions ----

    @Test
    public void footerTogglesTheFavouriteAndItsGroups() throws Exception {
        TestApp.playlist("tv", true, "One", url("/live1"));
        // group() returns the new group's _id, which becomes part of the channel's groups string
        // below.
        String kids = group("Kids");
        group("Sport");
        MainActivity activity = footer(TestApp.startMain().get());

        ImageView star = activity.findViewById(R.id.favoriteimg);
        // The star writes 1 or 0 to the channel's favorite column at once and switches its
        // drawable to match.
        star.performClick();
        assertEquals("1", column("favorite", 1));
        assertEquals(R.drawable.favoron, shadowOf(star.getDrawable()).getCreatedFromResId());
        star.performClick();
        assertEquals("0", column("favorite", 1));
        assertEquals(R.drawable.favoroff, shadowOf(star.getDrawable()).getCreatedFromResId());

        click(activity, R.string.menu_group);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        View groups = activity.getFragmentManager().findFragmentByTag("gra").getView();
        ListView list = groups.findViewById(R.id.list);
        // Row 0 is Kids and starts red because the channel is in no group; the wait lasts until
        // the list is laid out and tinted.
        TestApp.idleUntil(() -> toggleColour(list, 0) == RED, 5000);
        assertEquals("1.Kids", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
        list.getChildAt(0).findViewById(R.id.toggle_button).performClick();
        // Membership is stored as dot-delimited ids, so joining Kids gives ".<id>." and leaving it
        // returns to ".".
        assertEquals("." + kids + ".", column("groups", 1));
        TestApp.idleUntil(() -> toggleColour(list, 0) == GREEN, 5000);
        // Only the toggled row changes; Sport in row 1 stays red.
        assertEquals(RED, toggleColour(list, 1));
        list.getChildAt(0).findViewById(R.id.toggle_button).performClick();
        assertEquals(".", column("groups", 1));
        TestApp.idleUntil(() -> toggleColour(list, 0) == RED, 5000);
    }

    /**
     * ARGB colours of the toggle's PorterDuff filter: GREEN means the channel is in the group, RED
     * means it is not.
     */
    private static final int GREEN = 0xFF7DCD00, RED = 0xFFFF4F2E;

    /** The tint of a group row's toggle once the list is laid out: green when the channel is in the group. */
    private static int toggleColour(ListView list, int row) {
        // Each call idles 20 ms so pending list layout runs. It returns 0 while the row or its
        // filter is missing, which keeps idleUntil waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        if (list.getChildCount() <= row) return 0;
        ImageView toggle = list.getChildAt(row).findViewById(R.id.toggle_button);
        return toggle.getColorFilter() == null ? 0 : ((android.graphics.PorterDuffColorFilter) toggle.getColorFilter()).getColor();
    }

    @Test
    public void footerRenamesTheChannelButNotToAnEmptyName() {
        TestApp.playlist("tv", true, "One", url("/live1"));
        MainActivity activity = footer(TestApp.startMain().get());
        click(activity, R.string.menu_rename);
        TestApp.idle();
        View editor = activity.getFragmentManager().findFragmentByTag("cren").getView();
        TextView name = editor.findViewById(R.id.name);
        assertEquals("One", name.getText().toString());
        // The player view stays disabled while the rename editor is open.
        assertFalse(activity._playerView.isEnabled());

        // A whitespace-only name shows the empty-name error and leaves the stored name unchanged.
        name.setText(" ");
        editor.findViewById(R.id.confirm).performClick();
        assertEquals(activity.getString(R.string.error_empty_channel_name), ((TextView) editor.findViewById(R.id.message)).getText().toString());
        assertEquals("One", column("name", 1));

        // A valid name is saved to the name column, closes the editor and enables the player
        // again.
        name.setText("Uno");
        editor.findViewById(R.id.confirm).performClick();
        TestApp.idle();
        assertEquals("Uno", column("name", 1));
        assertNull(activity.getFragmentManager().findFragmentByTag("cren"));
        assertTrue(activity._playerView.isEnabled());
    }

    @Test
    public void footerDeletesTheChannelAndPlaysTheOneNowInItsPlace() throws Exception {
        TestApp.playlist("tv", true, "A", url("/liveA"), "B", url("/liveB"), "C", url("/liveC"));
        // Channels A, B and C have _ids 1, 2 and 3, so channelid 2 selects B.
        TestApp.mainPreferences().edit().putInt("channelid", 2).commit();
        MainActivity activity = footer(TestApp.startMain().get());
        // Deleting B moves the stored channel to C, id 3, which plays at once. The footer closes
        // and C's stream is fetched exactly once.
        click(activity, R.string.menu_delete);
        assertEquals(3, TestApp.mainPreferences().getInt("channelid", 0));
        assertEquals(url("/liveC"), activity._currentUrl);
        assertEquals(View.GONE, activity.findViewById(R.id.footerview).getVisibility());
        TestApp.idleUntil(() -> hits("/liveC") == 1, 5000);
    }

    @Test
    public void footerOpensTheSettingsPanelOnceStorageIsAllowed() {
        TestApp.playlist("tv", true, "One", url("/live1"));
        MainActivity activity = footer(TestApp.startMain().get());
        // Storage is denied after start so that the settings button has to ask for it, using
        // request code 1024 rather than the start-up 2048.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(activity, R.string.menu_setting);
        assertEquals(1024, shadowOf(activity).getLastRequestedPermission().requestCode);
        View settings = activity.findViewById(R.id.settingview);
        assertEquals(View.GONE, settings.getVisibility());
        TestApp.allow(activity);
        // The settings panel appears only after the grant, not before.
        assertEquals(View.VISIBLE, settings.getVisibility());
    }

    // ---- time shift ----

    @Test
    public void dragAndWheelOnTheShiftAreaShiftTheGuideBetweenMinusAndPlusNine() {
        long now = System.currentTimeMillis();
        TestApp.playlist("tv", true, "One", url("/live1"));
        // This programme starts one minute before now + 9 h, so the header shows it only when the
        // guide is shifted by +9.
        guide("One", "Late show", "", now + 9 * HOUR - 60000, now + 10 * HOUR);
        MainActivity activity = TestApp.startMain().get();
        tapVideo(activity);
        View area = activity.findViewById(R.id.shiftarea);
        float y = area.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // The DOWN and a first 10 px move leave the label at 0.
        area.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        area.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 20, y, 0));
        assertEquals("0", text(activity, R.id.shiftlabel));
        // Twelve more 16 px moves take the finger to x = 202; the label stops at +9 however far
        // the drag goes.
        for (int i = 1; i <= 12; i++) area.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10 + 16 * i, y, 0));
        assertEquals("+9", text(activity, R.id.shiftlabel));
        // The drag updates only the label. The channel's shift column is written on ACTION_UP, and
        // the header then shows the late programme.
        assertEquals("0", column("shift", 1));
        area.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 200, y, 0));
        assertEquals("9", column("shift", 1));
        assertEquals("Late show", text(activity, R.id.headdesc));

        // Twenty wheel-down notches hit the -9 limit and are saved without any UP. The header
        // description is empty because no programme covers now - 9 h.
        for (int i = 0; i < 20; i++) area.dispatchGenericMotionEvent(wheel(10, y, -1));
        assertEquals("-9", text(activity, R.id.shiftlabel));
        assertEquals("-9", column("shift", 1));
        assertEquals("", text(activity, R.id.headdesc));
        // After 5 s the header hides as usual.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.GONE, activity.findViewById(R.id.headoverlay).getVisibility());
    }

    // ---- volume and brightness ----

    @Test
    public void dragsAndWheelChangeVolumeOnTheRightAndBrightnessOnTheLeft() {
        TestApp.playlist("tv", true, "One", url("/live1"));
        MainActivity activity = TestApp.startMain().get();
        AudioManager audio = (AudioManager) activity.getSystemService(android.content.Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), start = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        View surface = activity.findViewById(R.id.surface_view), readout = activity.findViewById(R.id.asb);
        // A touch at 70% of the width falls on the volume side; one at 20% falls on the brightness
        // side.
        float right = surface.getWidth() * 0.7f, left = surface.getWidth() * 0.2f;

        // Two upward moves of 10 px raise the music volume by 2. The readout shows the result as
        // an integer percentage of max; for example, 7 of 15 shows 46%.
        drag(activity, right, 300, 290, 280);
        assertEquals(start + 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(View.VISIBLE, readout.getVisibility());
        assertEquals((start + 2) * 100 / max + "%", text(activity, R.id.progress));
        // The readout hides within a second of the gesture ending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, readout.getVisibility());

        // One wheel-up notch on the right raises the volume by 1.
        activity.getWindow().getDecorView().dispatchGenericMotionEvent(wheel(right, 200, 1));
        assertEquals(start + 3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // A single 10 px upward move on the left sets the window brightness between 0.6 and 0.65.
        // The readout shows it truncated to a whole percent.
        drag(activity, left, 300, 290);
        float brightness = activity.getWindow().getAttributes().screenBrightness;
        assertTrue(brightness > 0.6f && brightness < 0.65f);
        assertEquals((int) (brightness * 100) + "%", text(activity, R.id.progress));
        // One wheel-down notch on the left lowers brightness by 0.1.
        activity.getWindow().getDecorView().dispatchGenericMotionEvent(wheel(left, 200, -1));
        assertEquals(brightness - 0.1f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
    }

    // ---- rating prompt ----

    @Test
    public void theRatingPromptAfterFortyEightHoursOpensTheStoreListingOnce() {
        TestApp.playlist("tv", true, "One", url("/live1"));
        // With a lastRun 49 h back, past the 48-hour mark, the prompt shows, and start-up rewrites
        // lastRun to now.
        MainActivity activity = startWithLastRun(System.currentTimeMillis() - 49 * HOUR);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ratearea).getVisibility());
        assertTrue(System.currentTimeMillis() - TestApp.mainPreferences().getLong("lastRun", 0) < 60000);

        // Rate hides the prompt and opens the market URI for the package.
        click(activity, R.string.rate);
        assertEquals(View.GONE, activity.findViewById(R.id.ratearea).getVisibility());
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.velmeria.iptv", store.getDataString());
        // After Rate, the prompt stays hidden even when lastRun is set 49 h back again.
        activity = startWithLastRun(System.currentTimeMillis() - 49 * HOUR);
        assertEquals(View.GONE, activity.findViewById(R.id.ratearea).getVisibility());
    }

    @Test
    public void ratingPromptRules() {
        TestApp.playlist("tv", true, "One", url("/live1"));
        TestApp.mainPreferences().edit().putBoolean("manual", true).commit();
        // With no lastRun stored, the first start shows no prompt but stores a lastRun.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, TestApp.defaultIntent()).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.ratearea).getVisibility());
        assertTrue(TestApp.mainPreferences().getLong("lastRun", 0) > 0);

        // 47 h is under the threshold, so no prompt shows.
        activity = startWithLastRun(System.currentTimeMillis() - 47 * HOUR);
        assertEquals(View.GONE, activity.findViewById(R.id.ratearea).getVisibility());

        activity = startWithLastRun(System.currentTimeMillis() - 49 * HOUR);
        TestApp.mainPreferences().edit().putLong("lastRun", 0).commit(); // so later's own write shows
        // Later hides the prompt and writes a fresh lastRun, which the zero stored just before
        // makes visible.
        click(activity, R.string.later);
        assertEquals(View.GONE, activity.findViewById(R.id.ratearea).getVisibility());
        assertTrue(System.currentTimeMillis() - TestApp.mainPreferences().getLong("lastRun", 0) < 60000);

        // no store app: the web page
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.velmeria.iptv"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(web, browser);
        activity = startWithLastRun(System.currentTimeMillis() - 49 * HOUR);
        click(activity, R.string.rate);
        assertEquals(web.getDataString(), shadowOf(activity).getNextStartedActivity().getDataString());

        // Setting showRate to true brings the prompt back after the earlier Rate, so Never can be
        // tested; once Never is chosen, a 49 h lastRun no longer shows it.
        TestApp.mainPreferences().edit().putBoolean("showRate", true).commit();
        activity = startWithLastRun(System.currentTimeMillis() - 49 * HOUR);
        click(activity, R.string.never);
        assertEquals(View.GONE, activity.findViewById(R.id.ratearea).getVisibility());
        activity = startWithLastRun(System.currentTimeMillis() - 49 * HOUR);
        assertEquals(View.GONE, activity.findViewById(R.id.ratearea).getVisibility());
    }

    // ---- manual setup wizard ----

    @Test
    public void theWizardWalksItsStepsAndEndsForGood() {
        // No manual preference is stored, so start-up shows the "manual" wizard on its first step,
        // where Prev is hidden.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, TestApp.defaultIntent()).setup().get();
        TestApp.idle();
        View wizard = activity.getFragmentManager().findFragmentByTag("manual").getView();
        View next = wizard.findViewById(R.id.next_button), prev = wizard.findViewById(R.id.prev_button);
        assertEquals(View.GONE, prev.getVisibility());
        // Eight Next clicks go from step 1 to step 9, and each step has its own picture.
        for (int i = 0; i < 8; i++) next.performClick();
        assertTrue(((RadioButton) wizard.findViewById(R.id.step9_button)).isChecked());
        assertEquals(R.drawable.manage_add_playlist_manual_9, picture(wizard));
        prev.performClick();
        assertTrue(((RadioButton) wizard.findViewById(R.id.step8_button)).isChecked());
        assertEquals(R.drawable.manage_add_playlist_manual_8, picture(wizard));
        // One Next returns to step 9 and the second ends the wizard. The fragment is removed and
        // manual=true stays stored, so the next start shows no wizard.
        next.performClick();
        next.performClick();
        TestApp.idle();
        assertNull(activity.getFragmentManager().findFragmentByTag("manual"));
        assertTrue(TestApp.mainPreferences().getBoolean("manual", false));
        activity = Robolectric.buildActivity(MainActivity.class, TestApp.defaultIntent()).setup().get();
        TestApp.idle();
        assertNull(activity.getFragmentManager().findFragmentByTag("manual"));

        TestApp.mainPreferences().edit().putBoolean("manual", false).commit();
        activity = Robolectric.buildActivity(MainActivity.class, TestApp.defaultIntent()).setup().get();
        TestApp.idle();
        // Once manual is reset to false, the edit button also ends the wizard and stores
        // manual=true.
        activity.getFragmentManager().findFragmentByTag("manual").getView().findViewById(R.id.edit_button).performClick();
        TestApp.idle();
        assertNull(activity.getFragmentManager().findFragmentByTag("manual"));
        assertTrue(TestApp.mainPreferences().getBoolean("manual", false));
    }

    // ---- rules ----

    @Test
    public void deletingTheLastChannelClampsToTheNewLastAndAnEmptyPlaylistStops() {
        TestApp.playlist("tv", true, "A", url("/liveA"), "B", url("/liveB"));
        TestApp.mainPreferences().edit().putInt("channelid", 2).commit();
        MainActivity activity = footer(TestApp.startMain().get());
        // Deleting B, the last channel, leaves no channel after it, so the stored id falls back to
        // A, id 1.
        click(activity, R.string.menu_delete);
        assertEquals(1, TestApp.mainPreferences().getInt("channelid", 0));
        assertEquals(url("/liveA"), activity._currentUrl);

        // The delete closed the footer, so it has to be opened again.
        footer(activity);
        click(activity, R.string.menu_delete);
        // Deleting the only channel leaves an empty URL, and the spinner goes away rather than
        // waiting for a stream.
        assertEquals("", activity._currentUrl);
        TestApp.idle();
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());
    }

    // ---- helpers ----

    private static MainActivity startWithLastRun(long lastRun) {
        // manual=true skips the wizard, and storage is granted so start-up does not stop at the
        // permission request. The idle lets deferred start-up work, such as the rating check,
        // finish.
        TestApp.mainPreferences().edit().putBoolean("manual", true).putLong("lastRun", lastRun).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, TestApp.defaultIntent()).setup().get();
        TestApp.idle();
        return activity;
    }

    /** Shows the header with a tap, then the footer with its More button. */
    private static MainActivity footer(MainActivity activity) {
        tapVideo(activity);
        click(activity, R.string.header_more);
        return activity;
    }

    /** A tap on the video below the header. */
    private static void tapVideo(MainActivity activity) {
        View video = activity.findViewById(R.id.playerview); // below the header, above the footer's place
        // x at one third of the width and y 80 px above the bottom keep the tap off the header and
        // off the footer's place.
        tap(activity, video.getWidth() / 3f, video.getHeight() - 80);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private static void tap(MainActivity activity, float x, float y) {
        View root = activity.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        // DOWN and UP at the same point 50 ms apart go through the decor view, so the normal hit
        // testing picks the view under the point.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A vertical drag held past 250 ms through the given y positions. */
    private static void drag(MainActivity activity, float x, float... ys) {
        View root = activity.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, ys[0], 0));
        // Moves are stamped after 300 ms so the gesture counts as held past 250 ms. The + i keeps
        // the timestamps increasing, and UP comes at 400 ms.
        for (int i = 1; i < ys.length; i++) root.dispatchTouchEvent(MotionEvent.obtain(t, t + 300 + i, MotionEvent.ACTION_MOVE, x, ys[i], 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, x, ys[ys.length - 1], 0));
    }

    private static MotionEvent wheel(float x, float y, float scroll) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties()};
        props[0].toolType = MotionEvent.TOOL_TYPE_MOUSE;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        coords[0].x = x;
        coords[0].y = y;
        coords[0].setAxisValue(MotionEvent.AXIS_VSCROLL, scroll);
        long t = SystemClock.uptimeMillis();
        // A single mouse pointer sends ACTION_SCROLL with AXIS_VSCROLL set. In these tests +1
        // raises volume, and -1 lowers brightness and moves the shift toward -9.
        return MotionEvent.obtain(t, t, MotionEvent.ACTION_SCROLL, 1, props, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_MOUSE, 0);
    }

    /** Clicks the shown view whose text is the given string, as a user taps it. */
    private static void click(MainActivity activity, int text) {
        // Only shown views match, so a hidden view with the same text is never clicked. The
        // assertion message names the missing text.
        View view = find(activity.getWindow().getDecorView(), activity.getString(text));
        assertNotNull(activity.getString(text), view);
        view.performClick();
    }

    private static View find(View view, String text) {
        // The search is depth-first in child order and returns the first visible TextView whose
        // text matches exactly, or null.
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int picture(View wizard) {
        return shadowOf(((ImageView) wizard.findViewById(R.id.manual_image)).getDrawable()).getCreatedFromResId();
    }

    /** A programme of the active guide for the channel of that name. */
    private static void guide(String channel, String title, String desc, long start, long end) {
        // One active guide manager is added only if none exists, so every programme can use
        // programid 1.
        TestApp.sql("INSERT INTO program_manager (name,namelow,active) SELECT 'g','g',1 WHERE NOT EXISTS (SELECT 1 FROM program_manager)");
        // The guide's channel row is added once per name; its channelid column holds the channel
        // name, which links programmes to playlist channels.
        TestApp.sql("INSERT INTO program_channels (name,namelow,programid,channelid) SELECT ?,?,1,? WHERE NOT EXISTS "
                + "(SELECT 1 FROM program_channels WHERE channelid = ?)", channel, channel.toLowerCase(), channel, channel);
        TestApp.sql("INSERT INTO program_programs (title,desc,start,end,programid,channelid) VALUES (?,?,?,?,1,?)", title, desc, start, end, channel);
    }

    /** A group; channels get "." as groups, as the playlist import stores them. */
    private static String group(String name) {
        TestApp.sql("INSERT INTO group_manager (name,namelow) VALUES (?,?)", name, name.toLowerCase());
        // Channels with empty groups get ".", the empty membership string, so joining a group
        // yields ".<id>.".
        TestApp.sql("UPDATE playlist_channels SET groups = '.' WHERE groups = ''");
        // The largest _id is the group just inserted, returned as text.
        return TestApp.rows("SELECT MAX(_id) FROM group_manager").get(0);
    }

    private static String column(String column, long channel) {
        // The column name and id are joined straight into the SQL; the value of the first row
        // comes back as text.
        return TestApp.rows("SELECT " + column + " FROM playlist_channels WHERE _id = " + channel).get(0);
    }
}
