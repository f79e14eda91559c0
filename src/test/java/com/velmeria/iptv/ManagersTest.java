/*
 * Robolectric tests of the manager screens opened from MainActivity's settings panel: playlists, a
 * playlist's channels, groups, favourites, UDP proxies, the file picker and rate. Each test seeds
 * the database through TestApp's playlist and sql helpers. It then opens a manager with open and
 * drives it with click, tapRow, search and confirm. Visible rows are checked with list and texts,
 * and stored data with rows. The activity a is started lazily by open and reused. server is a
 * local HttpServer made on the first serve and stopped after each test. Tests run at the
 * w960dp-h720dp screen qualifier.
 */
package com.velmeria.iptv;

import static com.velmeria.iptv.TestApp.idle;
import static com.velmeria.iptv.TestApp.idleUntil;
import static com.velmeria.iptv.TestApp.playlist;
import static com.velmeria.iptv.TestApp.rows;
import static com.velmeria.iptv.TestApp.sql;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The managers a user opens from the settings panel, each driven by taps. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h720dp")
public class ManagersTest {
    private MainActivity a;
    private HttpServer server;

    @After
    public void stop() {
        // server exists only when the test called serve.
        if (server != null) server.stop(0);
    }

    // ---- helpers: the panel, taps, lists, the editor ----

    private Fragment open(int button, String tag) {
        // JUnit makes a new instance for each test, so a is null at a test's first open; later
        // opens reuse that activity and the data seeded into it. menu_setting opens the settings
        // panel, and the manager's button is found by its label text.
        if (a == null) a = TestApp.startMain().get();
        a.menu_setting(null);
        click(find(a.findViewById(R.id.settingview), a.getString(button)));
        return fragment(tag);
    }

    private Fragment fragment(String tag) {
        // Idling first lets the transaction that adds the fragment run. A null return means no
        // fragment with that tag exists, which the free-tier checks assert.
        idle();
        return a.getFragmentManager().findFragmentByTag(tag);
    }

    static View find(View v, String text) {
        // Depth-first search for the first TextView whose text equals the given one exactly;
        // returns null if there is none.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    static void click(View v) {
        // Refuses a disabled or hidden view, so a test cannot pass by tapping something a user
        // could not.
        assertTrue("enabled " + v, v.isEnabled() && v.isShown());
        v.performClick();
        idle();
    }

    static void click(Fragment f, int id) {
        click(f.getView().findViewById(id));
    }

    /** The list once its rows are laid out, waiting for the loader to deliver n rows (showing the given texts). */
    static ListView list(Fragment f, int id, int n, String... shown) throws Exception {
        ListView l = (ListView) f.getView().findViewById(id);
        // Polls for up to five seconds of wall time, because the loaders deliver rows from
        // background threads. The adapter count and the laid-out child count must both equal n,
        // and each given text must be on screen. The 10 ms sleep gives those threads time to run
        // between polls.
        for (long end = System.currentTimeMillis() + 5000; l.getCount() != n || l.getChildCount() != n
                || Arrays.stream(shown).anyMatch(s -> find(l, s) == null); Thread.sleep(10)) {
            assertTrue("rows " + l.getCount() + "/" + l.getChildCount() + ", not " + n, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)); // a frame lays the list out
        }
        return l;
    }

    /** The texts of the given view in each row. */
    static List<String> texts(ListView l, int id) {
        List<String> t = new ArrayList<>();
        for (int i = 0; i < l.getChildCount(); i++) t.add(((TextView) l.getChildAt(i).findViewById(id)).getText().toString());
        return t;
    }

    /** The row showing the text. */
    static View row(ListView l, String text) {
        for (int i = 0; i < l.getChildCount(); i++) if (find(l.getChildAt(i), text) != null) return l.getChildAt(i);
        // Throws instead of returning null, so a missing row fails with its text.
        throw new AssertionError("no row " + text);
    }

    /** A finger tap on the text in its row, handed to the list as a user's touch. */
    static void tapRow(ListView l, String text) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // a frame lays out a changed list first
        View v = find(row(l, text), text);
        int[] list = new int[2], at = new int[2];
        l.getLocationInWindow(list);
        v.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        // Position relative to the list, aimed at the middle of the view. Example: list at
        // (0,100), view at (20,160), 200 by 40 pixels, gives (120,80).
        float x = at[0] - list[0] + v.getWidth() / 2f, y = at[1] - list[1] + v.getHeight() / 2f;
        // A down and an up 50 ms apart at the same point make a tap rather than a scroll or a long
        // press.
        l.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        l.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // the list clicks the row after showing it pressed
    }

    static void search(Fragment f, int button, int field, String text) {
        click(f, button);
        ((EditText) f.getView().findViewById(field)).setText(text);
        // Idling lets the filter react to the new text.
        idle();
    }

    /** Types into the editor's fields and taps its confirm button. */
    static void confirm(Fragment editor, String name, String url) {
        ((EditText) editor.getView().findViewById(R.id.name)).setText(name);
        ((EditText) editor.getView().findViewById(R.id.url)).setText(url);
        // Through click, confirm also asserts that the confirm button is enabled and shown.
        click(editor, R.id.confirm);
    }

    static String message(Fragment editor) {
        return ((TextView) editor.getView().findViewById(R.id.message)).getText().toString();
    }

    private void gone(String tag) throws Exception {
        // The fragment is taken before waiting, because once it is removed the tag no longer finds
        // it and its message could not be reported.
        Fragment f = fragment(tag);
        try {
            // Waits up to five seconds for the editor to close. On a timeout, the editor's message
            // shows why it stayed open.
            idleUntil(() -> a.getFragmentManager().findFragmentByTag(tag) == null, 5000);
        } catch (AssertionError e) {
            throw new AssertionError(tag + " still open: " + message(f));
        }
    }

    static File write(File f, String text) throws Exception {
        // mkdirs lets nested paths such as lists/tv.m3u be written into a fresh storage directory.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    private String serve(String path, String body) throws Exception {
        if (server == null) {
            // Port 0 lets the system pick a free port, which base reads back.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
        }
        server.createContext(path, x -> {
            byte[] b = body.getBytes("UTF-8");
            // A body starting with "/" becomes a 302 redirect to that path on this server, with no
            // body (length -1). Any other body is sent with 200 and its byte length.
            if (body.startsWith("/")) x.getResponseHeaders().add("Location", "http://" + base() + body);
            x.sendResponseHeaders(body.startsWith("/") ? 302 : 200, body.startsWith("/") ? -1 : b.length);
            if (!body.startsWith("/")) x.getResponseBody().write(b);
            x.close();
        });
        return base() + path;
    }

    private String base() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    private Fragment addPlaylist(Fragment plm) {
        click(plm, R.id.addButton);
        return fragment("plmadd");
    }

    // ---- adding a playlist ----

    @Test
    public void addsAPlaylistFromAPickedFileAndFromAUrlWithARedirect() throws Exception {
        // Four channels in groups News, Sport, Kids and Movies, with a Cyrillic first entry. News
        // is inserted as a group beforehand.
        File file = write(new File(Environment.getExternalStorageDirectory(), "lists/tv.m3u"), "#EXTM3U\n"
                + "#EXTINF:-1 tvg-id=\"\" tvg-name=\"Ноне, ТВ\" group-title=\"x\",ноне тв (HD)\n#EXTGRP:News\nhttp://h/1\n"
                + "#EXTINF:0,bbc one +2\n#EXTGRP:Sport\nhttp://h/2\n"
                + "#EXTINF:-1,Kids 1\n#EXTGRP:Kids\nhttp://h/3\n"
                + "#EXTINF:-1,Film\n#EXTGRP:Movies\nhttp://h/4\n");
        sql("INSERT INTO group_manager (name,namelow) VALUES ('News','news')");
        Fragment plm = open(R.string.setting_playlist, "plm");
        Fragment editor = addPlaylist(plm);
        click(editor, R.id.browse);
        Fragment picker = fragment("plmdlg");
        // The picker root lists "..", then "lists"; inside it come ".." and "tv.m3u", so each list
        // has two rows.
        tapRow(list(picker, R.id.listView, 2), "lists");
        tapRow(list(picker, R.id.listView, 2), "tv.m3u");
        click(picker, R.id.okButton);
        assertEquals(file.getPath(), ((TextView) editor.getView().findViewById(R.id.url)).getText().toString());
        click(editor, R.id.confirm);
        gone("plmadd");
        // A playlist row reads as number, name and channel count.
        assertEquals(asList("1.tv.m3u(4)"), texts(list(plm, R.id.list, 1), R.id.listNumber));
        // names capitalised, namelow normalised, logos by transliterated name; #EXTGRP News finds the
        // group there before, the third #EXTGRP still creates a group (the count is read before the
        // insert), the fourth no more
        assertEquals(asList("Ноне тв (HD)|ноне тв|l_none|http://h/1|.1.", "Bbc one +2|bbc one||http://h/2|.2.",
                        "Kids 1|kids 1||http://h/3|.3.", "Film|film||http://h/4|."),
                rows("SELECT name,namelow,logo,url,groups FROM playlist_channels ORDER BY _id"));
        assertEquals(asList("News", "Sport", "Kids"), rows("SELECT name FROM group_manager ORDER BY _id"));

        // old.m3u redirects to new.m3u. With an empty name, the playlist is named after the file
        // in the url.
        String url = serve("/old.m3u", "/new.m3u");
        serve("/new.m3u", "#EXTM3U\n#EXTINF:-1,Web\nhttp://h/web\n");
        confirm(addPlaylist(plm), "", url);
        gone("plmadd");
        // Rows are sorted by name, so old.m3u comes before tv.m3u.
        assertEquals(asList("1.old.m3u(1)", "2.tv.m3u(4)"), texts(list(plm, R.id.list, 2), R.id.listNumber));
        assertEquals(asList("http://" + url), rows("SELECT path FROM playlist_manager WHERE name = 'old.m3u'"));
        // the free tier: a third playlist shows the hint instead of the editor
        click(plm, R.id.addButton);
        assertNull(fragment("plmadd"));
        // Tapping option7 dismisses the options panel that took the editor's place.
        click(plm, R.id.option7);
        assertEquals(View.GONE, plm.getView().findViewById(R.id.options_panel).getVisibility());
    }

    @Test
    public void importErrorsShowTheirMessageAndCancelRemovesWhatTheImportAdded() throws Exception {
        Fragment editor = addPlaylist(open(R.string.setting_playlist, "plm"));
        confirm(editor, "", "");
        // Confirming with an empty url is refused with the no-playlist message.
        assertEquals(a.getString(R.string.error_no_playlist_selected), message(editor));
        // Each case pairs an input with its message: a missing file, a refused connection on local
        // port 1, and a file with no entries. None may leave a playlist row behind.
        String[][] cases = {
                {"/no/such/file.m3u", a.getString(R.string.error_cleanup)},
                {"127.0.0.1:1/x.m3u", a.getString(R.string.message_playlist_connection)},
                {write(new File(a.getFilesDir(), "empty.m3u"), "#EXTM3U\n# nothing\n").getPath(), a.getString(R.string.nosync)}};
        for (String[] c : cases) {
            confirm(editor, "", c[0]);
            // The message is set once the background import fails, so the test waits for it.
            idleUntil(() -> c[1].equals(message(editor)), 5000);
            assertEquals(c[0], asList(), rows("SELECT name FROM playlist_manager"));
        }
        // a pipe holds the import in the middle of the file until Cancel is tapped
        File fifo = new File(a.getFilesDir(), "slow.m3u");
        // mkfifo makes a named pipe, so the parser's reads block until the writer thread sends
        // more; the exit code must be 0.
        assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
        CountDownLatch cancelled = new CountDownLatch(1);
        // The writer sends one entry with a group, then waits on the latch until Cancel is tapped,
        // and only then writes the rest.
        Thread writer = new Thread(() -> {
            try (OutputStream o = new FileOutputStream(fifo)) {
                o.write("#EXTM3U\n#EXTINF:-1,Mine\n#EXTGRP:Own\nhttp://h/1\n".getBytes());
                o.flush();
                cancelled.await();
                o.write("#EXTINF:-1,Late\nhttp://h/2\n".getBytes());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // As a daemon, a writer that is still blocked does not keep the test JVM alive.
        writer.setDaemon(true);
        writer.start();
        confirm(editor, "Slow", fifo.getPath());
        // Waits until some thread is inside M3uParser.parse and blocked in a read, so that Cancel
        // lands mid-import, after the first entry has been read.
        idleUntil(ManagersTest::readingThePipe, 5000);
        click(editor, R.id.cancel);
        cancelled.countDown();
        gone("plmadd");
        // Cancel must remove everything the import added so far, including the "Own" group.
        assertEquals(asList(), rows("SELECT name FROM playlist_manager UNION ALL SELECT name FROM playlist_channels"
                + " UNION ALL SELECT name FROM group_manager"));
    }

    static boolean readingThePipe() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            StackTraceElement[] s = t.getStackTrace();
            // A match needs M3uParser.parse( somewhere in the stack and a method starting with
            // read at its top.
            if (s.length > 0 && Arrays.toString(s).contains("M3uParser.parse(") && s[0].getMethodName().startsWith("read")) return true;
        }
        return false;
    }

    // ---- the playlist list ----

    @Test
    public void anOpenManagerComesBackWhenTheScreenIsRecreated() throws Exception {
        playlist("One", true, "a", "http://h/a");
        org.robolectric.android.controller.ActivityController<MainActivity> screen = TestApp.startMain();
        a = screen.get();
        open(R.string.setting_playlist, "plm");
        // recreate destroys and rebuilds the activity; the manager tagged plm must come back and
        // reload its rows.
        a = screen.recreate().get();
        assertEquals(asList("1.One(1)"), texts(list(fragment("plm"), R.id.list, 1), R.id.listNumber));
    }

    @Test
    public void playlistListCountsSearchesTogglesRenamesAndDeletes() throws Exception {
        playlist("One", true, "a", "http://h/a", "b", "http://h/b");
        playlist("Two", false, "c", "http://h/c");
        playlist("Three", false);
        Fragment plm = open(R.string.setting_playlist, "plm");
        ListView l = list(plm, R.id.list, 3);
        // Rows are sorted by name, so Three comes before Two; counts are each playlist's channels.
        assertEquals(asList("1.One(2)", "2.Three(0)", "3.Two(1)"), texts(l, R.id.listNumber));
        // The timestamp is two digits, a dot, two digits, a dot, two digits, then hours and
        // minutes.
        assertTrue(texts(l, R.id.listTimestamp).get(0).matches("\\d\\d\\.\\d\\d\\.\\d\\d \\d\\d:\\d\\d"));
        // "tw" matches only Two, and the numbering starts again at 1.
        search(plm, R.id.searchButton, R.id.searchField, "tw");
        assertEquals(asList("1.Two(1)"), texts(list(plm, R.id.list, 1), R.id.listNumber));
        search(plm, R.id.searchButton, R.id.searchField, "");

        // Two on: One's channel a keeps playing; One off: playback moves to c; Two off: it stops
        click(row(list(plm, R.id.list, 3), "3.Two(1)").findViewById(R.id.toggleButton));
        assertEquals(asList("1", "1"), rows("SELECT active FROM playlist_manager WHERE name IN ('One','Two')"));
        click(row(list(plm, R.id.list, 3), "1.One(2)").findViewById(R.id.toggleButton));
        // Playback switches asynchronously, hence the wait; c is the only channel left in an
        // active playlist.
        idleUntil(() -> "http://h/c".equals(a._currentUrl), 5000);
        click(row(list(plm, R.id.list, 3), "3.Two(1)").findViewById(R.id.toggleButton));
        // An empty _currentUrl means nothing plays.
        idleUntil(() -> "".equals(a._currentUrl), 5000);

        click(row(list(plm, R.id.list, 3), "1.One(2)").findViewById(R.id.menuButton));
        Fragment editor = fragment("plmren");
        assertEquals("One", ((TextView) editor.getView().findViewById(R.id.name)).getText().toString());
        // Only the name field is filled for a rename; the url field is left empty.
        confirm(editor, "Uno", "");
        gone("plmren");
        // The wait also needs "3.Uno(2)", because the old rows can stay laid out with the same
        // count.
        assertEquals(asList("1.Three(0)", "2.Two(1)", "3.Uno(2)"), texts(list(plm, R.id.list, 3, "3.Uno(2)"), R.id.listNumber));

        click(row(list(plm, R.id.list, 3), "1.Three(0)").findViewById(R.id.deleteButton));
        list(plm, R.id.list, 2);
        search(plm, R.id.searchButton, R.id.searchField, "tw");
        list(plm, R.id.list, 1);
        // With "tw" filtered, confirm deletes only the listed Two; the later confirm with no
        // filter deletes Uno as well.
        click(plm, R.id.confirmButton);
        list(plm, R.id.list, 0);
        search(plm, R.id.searchButton, R.id.searchField, "");
        assertEquals(asList("1.Uno(2)"), texts(list(plm, R.id.list, 1), R.id.listNumber));
        click(plm, R.id.confirmButton);
        list(plm, R.id.list, 0);
        // Deleting playlists also removes their channels.
        assertEquals(asList(), rows("SELECT name FROM playlist_manager UNION ALL SELECT name FROM playlist_channels"));
        click(plm, R.id.closeButton);
        assertNull(fragment("plm"));
    }

    // ---- a playlist's channels ----

    @Test
    public void playlistChannelsAddRenameSearchDeleteAndMovePlayback() throws Exception {
        playlist("One", true, "Alpha", "http://h/a", "Beta", "http://h/b", "Gamma", "http://h/g");
        Fragment plm = open(R.string.setting_playlist, "plm");
        // Tapping a playlist row opens its channels under the tag plshow.
        tapRow(list(plm, R.id.list, 1), "1.One(3)");
        Fragment pl = fragment("plshow");
        assertEquals(asList("1.Alpha", "2.Beta", "3.Gamma"), texts(list(pl, R.id.list, 3), R.id.itemsubtitle));
        // Opening the channels leaves the first channel, Alpha, playing; _channelId is its row id.
        assertEquals("http://h/a", rows("SELECT url FROM playlist_channels WHERE _id = " + a._channelId).get(0));

        click(pl, R.id.chadd);
        Fragment editor = fragment("chadd");
        // Each case is a name, a url and the string resource name of the expected message, looked
        // up by name through getIdentifier.
        String[][] refused = {{"", "x.com", "error_empty_channel_name"}, {"Delta", "", "error_empty_channel_url"},
                {"Delta", "not a url", "error_invalid_channel_url"}};
        for (String[] r : refused) {
            confirm(editor, r[0], r[1]);
            assertEquals(a.getString(a.getResources().getIdentifier(r[2], "string", a.getPackageName())), message(editor));
        }
        confirm(editor, "Delta", "example.com/live");
        gone("chadd");
        assertEquals(asList("Delta|delta|http://example.com/live"), rows("SELECT name,namelow,url FROM playlist_channels WHERE _id > 3"));
        // Channels are sorted by name, which puts Delta third.
        click(row(list(pl, R.id.list, 4), "3.Delta").findViewById(R.id.edit));
        confirm(fragment("chren"), "Delta (HD)", "");
        gone("chren");
        // namelow stays "delta": the "(HD)" suffix is left out, as with the imported "ноне тв
        // (HD)".
        assertEquals(asList("Delta (HD)|delta"), rows("SELECT name,namelow FROM playlist_channels WHERE _id > 3"));

        search(pl, R.id.search, R.id.filter, "ta");
        // "ta" matches Beta and Delta (HD); the numbering restarts.
        assertEquals(asList("1.Beta", "2.Delta (HD)"), texts(list(pl, R.id.list, 2), R.id.itemsubtitle));
        // refresh deletes the rows the filter shows, leaving Alpha and Gamma.
        click(pl, R.id.refresh);
        list(pl, R.id.list, 0);
        search(pl, R.id.search, R.id.filter, "");
        // the playing channel goes: its neighbour plays; the last ones go: playback stops
        click(row(list(pl, R.id.list, 2), "1.Alpha").findViewById(R.id.delete));
        list(pl, R.id.list, 1);
        // Deleting the playing Alpha moves playback to Gamma.
        assertEquals("http://h/g", a._currentUrl);
        click(pl, R.id.refresh);
        list(pl, R.id.list, 0);
        assertEquals("", a._currentUrl);
        // pllists returns to the playlist manager, where One now counts no channels.
        click(pl, R.id.pllists);
        assertEquals(asList("1.One(0)"), texts(list(fragment("plm"), R.id.list, 1), R.id.listNumber));
    }

    // ---- groups and a group's channels ----

    @Test
    public void groupsAddRenameShowRemoveAndDelete() throws Exception {
        playlist("One", true, "a", "http://h/a", "b", "http://h/b", "c", "http://h/c");
        sql("INSERT INTO group_manager (_id,name,namelow) VALUES (3,'News','news')");
        // groups holds dot-delimited group ids. Channel a is in group 3 and also carries 13, which
        // has no group row; b and c are only in 3. A bare "." means no group.
        sql("UPDATE playlist_channels SET groups = CASE name WHEN 'a' THEN '.3.13.' ELSE '.3.' END");
        Fragment grm = open(R.string.setting_group, "grm");
        assertEquals(asList("1.News(3)"), texts(list(grm, R.id.list_channels, 1), R.id.text_item));
        click(grm, R.id.foot_add);
        Fragment editor = fragment("grmadd");
        // Group names are compared case-insensitively, so "news" is refused.
        confirm(editor, "news", "");
        assertEquals(a.getString(R.string.error_group_exists), message(editor));
        confirm(editor, "Kids", "");
        gone("grmadd");
        // button_thumbnail opens the rename editor for the group.
        click(row(list(grm, R.id.list_channels, 2), "1.Kids(0)").findViewById(R.id.button_thumbnail));
        confirm(fragment("grmren"), "Kinder", "");
        gone("grmren");
        assertEquals(asList("1.Kinder(0)", "2.News(3)"), texts(list(grm, R.id.list_channels, 2, "1.Kinder(0)"), R.id.text_item));
        click(grm, R.id.foot_add); // the free tier: a third group shows the hint
        assertNull(fragment("grmadd"));
        // rename_confirm_cancel dismisses the free-tier hint.
        click(grm, R.id.rename_confirm_cancel);

        tapRow(list(grm, R.id.list_channels, 2), "2.News(3)");
        Fragment show = fragment("grshow");
        // In the group view, deleteButton takes c out of the group; the channel itself stays.
        click(row(list(show, R.id.list, 3), "3.c").findViewById(R.id.deleteButton));
        search(show, R.id.searchButton, R.id.searchField, "b");
        list(show, R.id.list, 1);
        // With "b" filtered, confirm removes only b from the group.
        click(show, R.id.confirmButton);
        list(show, R.id.list, 0);
        click(show, R.id.groupButton);
        grm = fragment("grm");
        // Only id 3 was removed from b and c, so a keeps its ids.
        assertEquals(asList("a|.3.13.", "b|.", "c|."), rows("SELECT name,groups FROM playlist_channels"));

        // Makes it look as if group 3 is being shown through menu 3. Removing the group must then
        // strip its id from the channels, reset _groupId to 0 and _menuId to 2, and save both to
        // the preferences.
        a._groupId = 3;
        a._menuId = 3;
        click(row(list(grm, R.id.list_channels, 2), "2.News(1)").findViewById(R.id.button_favorite));
        list(grm, R.id.list_channels, 1);
        assertEquals(asList("a|.13."), rows("SELECT name,groups FROM playlist_channels WHERE name = 'a'"));
        assertEquals("0 2", a._groupId + " " + a._menuId);
        assertEquals(0, a._sharedPref.getInt("groupid", -1));
        assertEquals(2, a._sharedPref.getInt("menuid", -1));
        // "kin" matches Kinder; foot_search then deletes the filtered group.
        search(grm, R.id.head_clear, R.id.head_input, "kin");
        list(grm, R.id.list_channels, 1);
        click(grm, R.id.foot_search);
        list(grm, R.id.list_channels, 0);
        sql("INSERT INTO group_manager (name,namelow) VALUES ('Music','music')");
        // Music is the only group left, so the subquery gives one id, and every channel joins it.
        sql("UPDATE playlist_channels SET groups = '.' || (SELECT _id FROM group_manager) || '.'");
        search(grm, R.id.head_clear, R.id.head_input, "");
        list(grm, R.id.list_channels, 1);
        // With no filter, foot_search deletes every group and resets each channel's groups to ".".
        click(grm, R.id.foot_search);
        list(grm, R.id.list_channels, 0);
        // Three "." values and no group names remain.
        assertEquals(asList(".", ".", "."), rows("SELECT groups FROM playlist_channels UNION ALL SELECT name FROM group_manager"));
    }

    // ---- favourites ----

    @Test
    public void favouritesOfTheActivePlaylistsAreRemovedChosenListedOrAll() throws Exception {
        playlist("One", true, "a", "http://h/a", "b", "http://h/b", "c", "http://h/c", "e", "http://h/e");
        playlist("Two", false, "f", "http://h/f");
        playlist("Three", true, "d", "http://h/d");
        // Every channel except e is a favourite, including f in the inactive playlist Two.
        sql("UPDATE playlist_channels SET favorite = 1 WHERE name <> 'e'");
        Fragment fvm = open(R.string.setting_favorite, "fvm");
        ListView l = list(fvm, R.id.list_channels, 4);
        // Only favourites of active playlists are listed, sorted by name across playlists, so f is
        // absent.
        assertEquals(asList("1.a", "2.b", "3.c", "4.d"), texts(l, R.id.text_item));
        // button_favorite takes a out of the favourites.
        click(row(l, "1.a").findViewById(R.id.button_favorite));
        list(fvm, R.id.list_channels, 3);
        search(fvm, R.id.head_clear, R.id.head_input, "c");
        list(fvm, R.id.list_channels, 1);
        click(fvm, R.id.foot_search);
        list(fvm, R.id.list_channels, 0);
        search(fvm, R.id.head_clear, R.id.head_input, "");
        assertEquals(asList("1.b", "2.d"), texts(list(fvm, R.id.list_channels, 2), R.id.text_item));
        // With no filter, foot_search clears every listed favourite. f survives because its
        // playlist is inactive.
        click(fvm, R.id.foot_search);
        list(fvm, R.id.list_channels, 0);
        assertEquals(asList("f"), rows("SELECT name FROM playlist_channels WHERE favorite = 1"));
    }

    // ---- UDP proxies ----

    @Test
    public void udpProxiesAreAddedToggledDeletedAndUdpChannelsPlayThroughTheActiveOne() throws Exception {
        // An inactive playlist holding one multicast udp channel.
        playlist("Udp", false, "Multicast", "udp://@239.0.0.1:1234");
        Fragment urm = open(R.string.setting_udp, "urm");
        click(urm, R.id.addButton);
        Fragment editor = fragment("umradd");
        // The name field takes the proxy host and the url field its port; an empty one of either
        // is refused with its own message.
        confirm(editor, "", "4022");
        assertEquals(a.getString(R.string.error_empty_udp_name), message(editor));
        confirm(editor, "127.0.0.1", "");
        assertEquals(a.getString(R.string.error_empty_udp_url), message(editor));
        confirm(editor, "127.0.0.1", "4022");
        gone("umradd");
        click(urm, R.id.addButton);
        confirm(fragment("umradd"), "10.0.0.1", "8080");
        gone("umradd");
        ListView l = list(urm, R.id.playListView, 2);
        // Proxies are sorted by name and prefixed with their number and the labelName string.
        assertEquals(asList("1. " + a.getString(R.string.labelName) + " 10.0.0.1", "2. " + a.getString(R.string.labelName) + " 127.0.0.1"),
                texts(l, R.id.nameView));
        click(urm, R.id.addButton); // the free tier: a third proxy shows the hint
        assertNull(fragment("umradd"));
        click(urm, R.id.cancelButton);
        click(row(list(urm, R.id.playListView, 2), "2. " + a.getString(R.string.labelName) + " 127.0.0.1").findViewById(R.id.toggleButton));
        list(urm, R.id.playListView, 2);
        assertEquals(asList("10.0.0.1|0", "127.0.0.1|1"), rows("SELECT name,active FROM udp_manager ORDER BY name"));
        search(urm, R.id.searchButton, R.id.searchField, "10.");
        list(urm, R.id.playListView, 1);
        // With "10." filtered, deleteAll removes only 10.0.0.1.
        click(urm, R.id.deleteAllButton);
        list(urm, R.id.playListView, 0);
        click(urm, R.id.closeButton);

        Fragment plm = open(R.string.setting_playlist, "plm");
        click(row(list(plm, R.id.list, 1), "1.Udp(1)").findViewById(R.id.toggleButton));
        idleUntil(() -> "http://127.0.0.1:4022/udp/239.0.0.1:1234".equals(a._currentUrl), 5000);
        click(plm, R.id.closeButton);
        // With no filter, deleteAll clears every proxy.
        click(open(R.string.setting_udp, "urm"), R.id.deleteAllButton);
        assertEquals(asList(), rows("SELECT name FROM udp_manager"));
    }

    // ---- the file picker ----

    @Test
    public void filePickerBrowsesExternalStorageAndHandsBackTheChosenFile() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        write(new File(root, "a.m3u8"), "");
        write(new File(root, "b.txt"), "");
        write(new File(root, "sub/c.m3u"), "");
        Fragment editor = addPlaylist(open(R.string.setting_playlist, "plm"));
        click(editor, R.id.browse);
        Fragment picker = fragment("plmdlg");
        assertEquals(a.getString(R.string.txt_playlist_dialog_title), ((TextView) picker.getView().findViewById(R.id.titleView)).getText());
        // b.txt is not listed: only "..", directories and .m3u or .m3u8 files appear.
        assertEquals(asList("..", "a.m3u8", "sub"), texts(list(picker, R.id.listView, 3), R.id.nameView));
        tapRow(list(picker, R.id.listView, 3), "sub");
        assertEquals(asList("..", "c.m3u"), texts(list(picker, R.id.listView, 2), R.id.nameView));
        tapRow(list(picker, R.id.listView, 2), "..");
        tapRow(list(picker, R.id.listView, 3), "a.m3u8");
        // The tapped file is the checked item; it is item 1, after "..".
        assertTrue(((ListView) picker.getView().findViewById(R.id.listView)).isItemChecked(1));
        click(picker, R.id.okButton);
        assertNull(fragment("plmdlg"));
        TextView url = (TextView) editor.getView().findViewById(R.id.url);
        assertEquals(new File(root, "a.m3u8").getPath(), url.getText().toString());
        click(editor, R.id.browse);
        // Cancel closes the picker, leaves the url as it was, and keeps confirm enabled.
        click(fragment("plmdlg"), R.id.cancelButton);
        assertNull(fragment("plmdlg"));
        assertTrue(editor.getView().findViewById(R.id.confirm).isEnabled());
        assertEquals(new File(root, "a.m3u8").getPath(), url.getText().toString());
    }

    // ---- rate ----

    @Test
    public void rateOpensTheStoreListing() {
        // No fragment is tagged "none"; only the started activity matters here.
        open(R.string.setting_rate, "none");
        // Rate opens the market listing for the app's package and hides the settings panel.
        assertEquals("market://details?id=com.velmeria.iptv", shadowOf(a).getNextStartedActivity().getDataString());
        assertEquals(View.GONE, a.findViewById(R.id.settingview).getVisibility());
    }

    // ---- rules ----

    @Test
    public void m3uReaderSkipsTheBomAndCopesWithEmptyQuotedAndMissingFields() throws Exception {
        Fragment editor = addPlaylist(open(R.string.setting_playlist, "plm"));
        // A BOM at the start, an empty quoted logo, and a comma inside a quoted group-title that
        // must not split off the name. Also an unquoted tvg-id, an entry with no name, and a blank
        // line between an entry and its url.
        File f = write(new File(a.getFilesDir(), "rules.m3u"),
                "\uFEFF#EXTINF:-1 tvg-logo=\"\" group-title=\"News, Daily\",Real Name\nhttp://h/1\n"
                + "#EXTINF:-1 tvg-id=x.tv tvg-name=\"\",Second\nhttp://h/2\n"
                + "#EXTINF:-1\nhttp://h/3\n#EXTINF:-1,(HD)\n\nhttp://h/4\n");
        confirm(editor, "Rules", f.getPath());
        gone("plmadd");
        // An entry without a comma gets an empty name, and the name "(HD)" is kept as is.
        assertEquals(asList("Real Name|http://h/1", "Second|http://h/2", "|http://h/3", "(HD)|http://h/4"),
                rows("SELECT name,url FROM playlist_channels ORDER BY _id"));
    }

    @Test
    public void urlCheckAndUdpResolution() {
        PlaylistManagerFragment f = new PlaylistManagerFragment();
        // Accepted: http or https in any case, a bare host with a dot, an IPv4 address with port
        // and path, and 255 as the top octet.
        for (String ok : new String[]{"http://example.com/live/1.m3u8", "example.tv", "HTTPS://a-b.example.org:8080/x?y=1&z=2",
                "127.0.0.1:4022/udp/x", "255.255.255.255"})
            assertTrue(ok, f.isValidUrl(ok));
        // Refused: udp and rtmp schemes, a single-label host, an octet of 256, a space, and the
        // empty string.
        for (String bad : new String[]{"udp://@239.0.0.1:1234", "rtmp://example.com/x", "example", "256.1.1.1", "http://exa mple.com", ""})
            assertTrue(bad, !f.isValidUrl(bad));
        sql("INSERT INTO udp_manager (name,port,active) VALUES ('10.0.0.1','81',0)");
        IptvDatabase db = new IptvDatabase(org.robolectric.RuntimeEnvironment.getApplication());
        db.openReadable();
        // With the only proxy inactive, a udp url is returned unchanged.
        assertEquals("udp://@239.0.0.1:1234", db.resolveUrl("udp://@239.0.0.1:1234"));
        sql("UPDATE udp_manager SET active = 1");
        assertEquals("http://10.0.0.1:81/udp/239.0.0.1:1234", db.resolveUrl("udp://@239.0.0.1:1234"));
        assertEquals("http://h/x", db.resolveUrl("http://h/x"));
        db.close();
    }
}
