/*
 * Exercises the XMLTV programme-source screens end to end under Robolectric. Guides are built as
 * strings, optionally gzipped or zipped, and then written to a temporary folder or served by a
 * local HttpServer. They are added by tapping the real fragments' views. Assertions read back both
 * the screen (row text, progress bars, overlays) and the app's SQLite tables, through a fresh
 * IptvDatabase for each query. Each test starts MainActivity itself, through openSources or
 * TestApp, and the shared server is stopped after every test.
 */
package com.velmeria.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.app.FragmentManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** XMLTV programme sources, their import, list, channels and the current programme. */
@RunWith(RobolectricTestRunner.class)
public class ProgramSourcesTest {

    /**
     * H and M are one hour and one minute in milliseconds; programme times are built as now plus
     * multiples of them, e.g. now - 30 * M is half an hour ago.
     */
    private static final long H = 3600000L, M = 60000L;
    /**
     * Dropping the milliseconds makes now exactly representable by the yyyyMMddHHmmss stamps, so
     * start and end values read back from the database equal the ones computed here.
     */
    private final long now = System.currentTimeMillis() / 1000 * 1000;
    /**
     * Formats in the device's default zone, as the app's lists show times, so the line and header
     * assertions compare like with like.
     */
    private final SimpleDateFormat hm = new SimpleDateFormat("HH:mm");
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Created lazily by serve, or directly by the cancel test; one server per test, shared by
     * every path it serves.
     */
    private HttpServer server;
    /**
     * Set by openSources or by a test; fm, view and the other screen helpers need it, so they only
     * work after a screen has been opened.
     */
    private MainActivity activity;

    @After
    public void stopServer() {
        // A delay of zero stops the server at once; tests that never served leave the field null.
        if (server != null) server.stop(0);
    }

    // ---- the XMLTV files

    /** XMLTV time: yyyyMMddHHmmss with the given offset, or none (the device's zone). */
    private static String stamp(long ms, String zone) {
        // With a zone the pattern adds the numeric offset, e.g. +0300; without one the stamp
        // carries no offset and is written in the device's default zone, so the importer must read
        // it in that zone.
        SimpleDateFormat f = new SimpleDateFormat(zone == null ? "yyyyMMddHHmmss" : "yyyyMMddHHmmss Z");
        // GMT plus the offset string, e.g. GMT+0300, gives a fixed-offset zone, so the same
        // instant prints three hours later than under GMT+0000.
        if (zone != null) f.setTimeZone(TimeZone.getTimeZone("GMT" + zone));
        return f.format(ms);
    }

    /**
     * Builds one programme element with a title, a description "About <title>" and the category
     * News; the tests read back all three after import.
     */
    private static String programme(String channel, long start, long stop, String zone, String title) {
        return "<programme start=\"" + stamp(start, zone) + "\" stop=\"" + stamp(stop, zone) + "\" channel=\"" + channel
                + "\"><title lang=\"en\">" + title + "</title><desc>About " + title + "</desc><category>News</category></programme>\n";
    }

    /** Two channels; "BBC One" has its current and next programme at now + shift hours. */
    private String guide(int shift) {
        // shift is in hours, so guide(2) puts the first channel's two programmes two hours ahead;
        // the Match on the second channel always stays at now.
        long t = now + shift * H;
        // The first channel has two display names and only the first is expected as its name. Its
        // programmes use +0300 and no offset, and the second channel's uses +0000, so one import
        // covers all three forms.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE tv SYSTEM \"xmltv.dtd\">\n<tv>\n"
                + "<channel id=\"bbc1\"><display-name lang=\"en\">BBC One</display-name><display-name>101</display-name></channel>\n"
                + "<channel id=\"sp\"><display-name>Sport Plus</display-name></channel>\n"
                + programme("bbc1", t - 30 * M, t + 30 * M, "+0300", "Now News")
                + programme("bbc1", t + 30 * M, t + 90 * M, null, "Late Film")
                + programme("sp", now - 10 * M, now + 50 * M, "+0000", "Match")
                + "</tv>\n";
    }

    private static byte[] gzip(String s) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Closing the stream inside try-with-resources writes the gzip trailer before the bytes
        // are taken.
        try (GZIPOutputStream g = new GZIPOutputStream(b)) { g.write(s.getBytes("UTF-8")); }
        return b.toByteArray();
    }

    private static byte[] zip(String s) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(b)) {
            // A directory entry comes first, so the importer has to pass over it and read the XML
            // entry inside.
            z.putNextEntry(new ZipEntry("guide/"));
            z.putNextEntry(new ZipEntry("guide/tv.xml"));
            z.write(s.getBytes("UTF-8"));
        }
        return b.toByteArray();
    }

    /**
     * Writes into the rule's folder, which is deleted after each test, and returns the full path
     * as a user would type it.
     */
    private String file(String name, byte[] body) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), body);
        return f.getPath();
    }

    /**
     * The first call starts the server; later calls only add a context to it, so several paths
     * share one port.
     */
    private String serve(String path, byte[] body) throws Exception {
        if (server == null) {
            // Port 0 lets the system pick any free port; the URL below reads the real one back.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
        }
        server.createContext(path, x -> {
            // The length sent is the body length, so an empty body gives an empty 200 response.
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    // ---- driving the screens

    private FragmentManager fm() {
        return activity.getFragmentManager();
    }

    /**
     * Throws a NullPointerException if no fragment with that tag is shown, which fails the test at
     * the point of use.
     */
    private View view(String tag, int id) {
        return fm().findFragmentByTag(tag).getView().findViewById(id);
    }

    /** A user's tap: only on a shown, enabled view. */
    private static void tap(View v) {
        // isShown requires the view and all its ancestors to be visible, so a tap on a hidden
        // panel fails instead of clicking silently.
        assertTrue("shown", v.isShown());
        assertTrue("enabled", v.isEnabled());
        v.performClick();
        // Runs the queued main-looper work so that the click's effects are in place for the next
        // assertion.
        TestApp.idle();
    }

    private void idleFor(long ms) {
        // Advances Robolectric's main looper clock by ms and runs the tasks due by then, such as
        // layout passes and delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void until(BooleanSupplier c) throws InterruptedException {
        // Polls with TestApp.idleUntil for up to 10 s; used for work that ends on background
        // threads, such as imports.
        TestApp.idleUntil(c, 10000);
    }

    /** The settings panel, then "Programme sources". */
    private ListView openSources() throws InterruptedException {
        // Starts MainActivity, then calls the settings and programme-sources handlers directly
        // with a null view, as a menu tap would reach them.
        activity = TestApp.startMain().get();
        activity.menu_setting(null);
        activity.setting_program(null);
        TestApp.idle();
        return sources();
    }

    private ListView sources() {
        return (ListView) view("prm", R.id.program_list);
    }

    /** The i-th row as laid out on screen, scrolled to as a user would. */
    private View row(ListView l, int i) {
        // Lets the list lay out before positions are read, since a ListView only has child views
        // for visible rows.
        idleFor(50);
        // An off-screen row has no child, so scroll it in with setSelection and lay out again.
        if (i < l.getFirstVisiblePosition() || i > l.getLastVisiblePosition()) {
            l.setSelection(i);
            idleFor(50);
        }
        // The child index is relative to the first visible row, e.g. row 7 with row 5 first
        // visible is child 2.
        return l.getChildAt(i - l.getFirstVisiblePosition());
    }

    private View row(int i) {
        return row(sources(), i);
    }

    private String rowText(int i) {
        return ((TextView) row(i).findViewById(R.id.playlist_list_text)).getText().toString();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static void touch(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        TestApp.idle();
    }

    /** Runs SQL on the app's database; a SELECT returns its first value. */
    private static String db(String sql) {
        // A separate connection per call, closed before returning, so every check reads the tables
        // as the app has left them.
        IptvDatabase db = new IptvDatabase(RuntimeEnvironment.getApplication());
        db.openWritable();
        String v = null;
        // Only text that starts with the exact word SELECT is queried; anything else is executed
        // and returns null.
        if (!sql.startsWith("SELECT")) db.execute(sql);
        else {
            Cursor c = db.rawQuery(sql);
            // An empty result leaves v null.
            if (c.moveToFirst()) v = c.getString(0);
        }
        db.close();
        return v;
    }

    private static long count(String sql) {
        // SELECT is prefixed here, so callers pass the expression and its FROM clause; a null
        // result makes parseLong throw and fails the test.
        return Long.parseLong(db("SELECT " + sql));
    }

    private static String active() {
        // group_concat joins the active names with commas, so one active source returns just its
        // name and none returns null.
        return db("SELECT group_concat(name) FROM program_manager WHERE active = 1");
    }

    private static void addSource(String name, String path) {
        // Inserts a source row directly, with namelow as the lowercased name and no channels or
        // programmes; the list's update action imports them later.
        db("INSERT INTO program_manager (name,namelow,path) VALUES ('" + name + "','" + name.toLowerCase() + "','" + path + "')");
    }

    /** "HH:mm - HH:mm Title" as the lists show a programme. */
    private String line(long start, long end, String title) {
        // e.g. a start of 12:30, an end of 13:30 and the title News give "12:30 - 13:30 News".
        return hm.format(start) + " - " + hm.format(end) + " " + title;
    }

    /** Progress in 10 s steps from the (shown) start. */
    private static void assertProgress(ProgressBar p, int max, long start) {
        // The cast applies to the elapsed milliseconds before the division; a programme started 30
        // minutes ago gives 1800000 / 10000 = 180.
        int progress = (int) (System.currentTimeMillis() - start) / 10000;
        // A one-hour programme in 10 s steps has a max of 360, which the callers pass.
        assertEquals(max, p.getMax());
        // One step of slack, since the clock moves on between the app setting the bar and this
        // check.
        assertTrue(p.getProgress() + " ~ " + progress, Math.abs(p.getProgress() - progress) <= 1);
    }

    private void rows(int n) throws InterruptedException {
        // Waits for a loaded cursor, exactly n rows and an enabled list; the list is disabled
        // while the hint panel is up, as a later test asserts.
        until(() -> ((CursorAdapter) sources().getAdapter()).getCursor() != null
                && sources().getAdapter().getCount() == n && sources().isEnabled());
    }

    /** Add, type the path or URL, confirm; returns the editor. */
    private Fragment add(String path) {
        // With fewer than two sources, Add opens the editor tagged prmadd; with two or more it
        // shows a hint instead, so this helper only adds the first or second source.
        tap(view("prm", R.id.add));
        ((EditText) view("prmadd", R.id.url)).setText(path);
        // The fragment is kept before confirming, because a successful add removes it and it can
        // no longer be found by its tag.
        Fragment editor = fm().findFragmentByTag("prmadd");
        tap(view("prmadd", R.id.confirm));
        return editor;
    }

    private void editorMessage(Fragment editor, int res) throws InterruptedException {
        // The editor's load task field going back to null marks the end of loading; only then is
        // the message final.
        until(() -> ((ItemEditorFragment) editor).programLoadTask == null);
        assertEquals(activity.getString(res), text(editor.getView(), R.id.message));
    }

    // ---- job 1: add a source

    @Test
    public void addsASourceFromAFileAndFromAUrl() throws Exception {
        // guide.xml is written to external storage so that the file picker lists it.
        File dir = Environment.getExternalStorageDirectory();
        dir.mkdirs();
        // a programme with no stop and one of a channel the guide never lists are read past
        Files.write(new File(dir, "guide.xml").toPath(), guide(0).replace("</tv>", "<programme start=\"" + stamp(now, null)
                + "\" channel=\"sp\"><title>Open</title></programme>\n" + programme("gone", now, now + M, null, "Lost") + "</tv>").getBytes("UTF-8"));
        openSources();
        // Waits for the empty list to load before Add is tapped.
        rows(0);
        // the file picker
        tap(view("prm", R.id.add));
        tap(view("prmadd", R.id.browse));
        ListView files = (ListView) view("prmdlg", R.id.listView);
        int i = 0;
        while (!((File) files.getItemAtPosition(i)).getName().equals("guide.xml")) i++;
        // performItemClick needs the row's view, so the row is scrolled into view first; position
        // and id are both i.
        files.performItemClick(row(files, i), i, i);
        tap(view("prmdlg", R.id.okButton));
        // The picker fills the editor's field with the full path of the chosen file.
        assertEquals(dir + "/guide.xml", text(fm().findFragmentByTag("prmadd").getView(), R.id.url));
        tap(view("prmadd", R.id.confirm));
        rows(1);
        // A successful import closes the editor.
        assertNull(fm().findFragmentByTag("prmadd"));
        // A row reads number, name and channel count; the name is the file name, and the programme
        // of the unlisted channel adds no third channel.
        assertEquals("1.guide.xml(2)", rowText(0));
        // AND binds tighter than OR, so this counts the first channel, stored with only its first
        // letter upper case and a lowercase namelow, plus the second channel.
        assertEquals(2, count("COUNT(*) FROM program_channels WHERE name = 'Bbc one' AND namelow = 'bbc one' OR name = 'Sport plus'"));
        // start and end in ms, read with their offset (+0300, +0000) or in the device's zone
        assertEquals(3, count("COUNT(*) FROM program_programs WHERE title = 'Now News' AND start = " + (now - 30 * M)
                + " AND end = " + (now + 30 * M) + " OR title = 'Late Film' AND start = " + (now + 30 * M) + " AND end = " + (now + 90 * M)
                + " OR title = 'Match' AND start = " + (now - 10 * M) + " AND desc = 'About Match' AND category = 'News'"));
        // A programme without a stop is kept, with end 0.
        assertEquals("Open|0", db("SELECT title || '|' || end FROM program_programs WHERE title IN ('Open','Lost')"));
        // A second source from a URL; the .gz body is unpacked before parsing.
        add(serve("/tv.gz", gzip(guide(0))));
        rows(2);
        assertEquals("2.tv.gz(2)", rowText(1));
        // Four programmes from the file (the three, plus the one without a stop, while the
        // unlisted channel's is dropped) and three from the gzip guide make 7.
        assertEquals(7, count("COUNT(*) FROM program_programs"));
        // The download's working file is gone once the import has ended.
        assertFalse(activity.getFileStreamPath("program.download").exists());
    }

    @Test
    public void unsupportedAndUnreadableSourcesShowTheirMessages() throws Exception {
        openSources();
        // A readable file whose content is not XMLTV.
        Fragment editor = add(file("notes.xml", "just text".getBytes("UTF-8")));
        editorMessage(editor, R.string.message_playlist_unsupported);
        // After a failure the editor stays open, with Confirm usable for another try.
        assertTrue(view("prmadd", R.id.confirm).isEnabled());
        ((EditText) view("prmadd", R.id.url)).setText(tmp.getRoot() + "/missing.xml");
        tap(view("prmadd", R.id.confirm));
        editorMessage(editor, R.string.message_playlist_cant_read);
        ((EditText) view("prmadd", R.id.url)).setText(serve("/gone", new byte[0]).replace("/gone", "/nothing.xml"));
        tap(view("prmadd", R.id.confirm));
        editorMessage(editor, R.string.message_playlist_cant_read);
        // None of the three failures left a source row behind.
        assertEquals(0, count("COUNT(*) FROM program_manager"));
    }

    @Test
    public void cancelStopsTheImportAndRemovesWhatItAdded() throws Exception {
        openSources();
        // started counts down once the first 100 bytes are out; cancelled lets the handler finish
        // after the Cancel tap, waiting 10 s at most.
        CountDownLatch started = new CountDownLatch(1), cancelled = new CountDownLatch(1);
        byte[] body = guide(0).getBytes("UTF-8");
        // A server of its own, because this handler must stall mid-body; it sits in the field, so
        // stopServer still stops it.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/slow.xml", x -> {
            x.sendResponseHeaders(200, body.length);
            OutputStream o = x.getResponseBody();
            o.write(body, 0, 100);
            o.flush();
            started.countDown();
            try { cancelled.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) { }
            o.write(body, 100, body.length - 100);
            x.close();
        });
        server.start();
        // add returns while the download is still running in the background.
        Fragment editor = add("http://127.0.0.1:" + server.getAddress().getPort() + "/slow.xml");
        until(() -> started.getCount() == 0);
        // The source row exists before the download completes, so Cancel has to remove it.
        assertEquals(1, count("COUNT(*) FROM program_manager"));
        tap(editor.getView().findViewById(R.id.cancel));
        // Releasing the handler after the tap sends the rest of the body to an import that has
        // been cancelled.
        cancelled.countDown();
        until(() -> fm().findFragmentByTag("prmadd") == null);
        rows(0);
        // Sources, channels and programmes are all empty, so the cancelled import left nothing.
        assertEquals(0, count("(SELECT COUNT(*) FROM program_manager) + (SELECT COUNT(*) FROM program_channels)"
                + " + (SELECT COUNT(*) FROM program_programs)"));
    }

    // ---- job 2: the source list

    @Test
    public void theSourceListActivatesUpdatesRenamesSearchesAndDeletes() throws Exception {
        // Three sources with zip, HTTP and gzip content, inserted without import, so each starts
        // with no channels.
        addSource("Alpha", file("tv.zip", zip(guide(0))));
        addSource("Beta", serve("/beta.xml", guide(0).getBytes("UTF-8")));
        addSource("Delta", file("delta.gz", gzip(guide(0))));
        openSources();
        rows(3);
        // Kept so that its importTask field can be polled during the updates.
        ProgramListFragment prm = (ProgramListFragment) fm().findFragmentByTag("prm");
        // two or more sources: Add shows the hint panel, not the editor
        tap(view("prm", R.id.add));
        assertNull(fm().findFragmentByTag("prmadd"));
        // The hint disables the list until it is closed.
        assertFalse(sources().isEnabled());
        tap(view("prm", R.id.close_hint));
        assertEquals(View.GONE, view("prm", R.id.panel_add_program).getVisibility());
        // only one source is active
        tap(row(0).findViewById(R.id.active));
        // Waits until the database shows Alpha as the only active source.
        until(() -> "Alpha".equals(active()));
        tap(row(1).findViewById(R.id.active));
        // Activating Beta turned Alpha off, so group_concat returns a single name.
        until(() -> "Beta".equals(active()));
        // update: re-import from the zip on disk, then from the URL; the list is usable after each
        for (int i = 0; i < 2; i++) {
            tap(row(i).findViewById(R.id.activity_img));
            // i is copied to a final local for the lambda; a row is done once no import task
            // remains and the row shows two channels.
            final int r = i;
            until(() -> prm.importTask == null && rowText(r).endsWith("(2)"));
            assertTrue(row(i).isEnabled() && view("prm", R.id.add).isEnabled());
            // The status line is back to its idle text after each update.
            assertEquals(activity.getString(R.string.sync_playlists), text(prm.getView(), R.id.status_text));
        }
        assertEquals("1.Alpha(2)", rowText(0));
        assertEquals("2.Beta(2)", rowText(1));
        // rename
        tap(row(0).findViewById(R.id.edit));
        ((EditText) view("prmren", R.id.name)).setText("Gamma");
        tap(view("prmren", R.id.confirm));
        // The list is ordered by name, so Alpha renamed Gamma moves from first to third and is
        // numbered 3.
        until(() -> fm().findFragmentByTag("prmren") == null && rowText(2).equals("3.Gamma(2)"));
        // search, then remove the listed ones
        tap(view("prm", R.id.search_img));
        ((EditText) view("prm", R.id.search)).setText("gam");
        // Only Gamma matches the search text.
        rows(1);
        // With a search active, update removes the listed sources, here only Gamma.
        tap(view("prm", R.id.update));
        rows(0);
        tap(view("prm", R.id.search_img));
        // Closing the search shows the two sources that remain.
        rows(2);
        assertEquals("1.Beta(2)", rowText(0));
        // programid 1 is the first source inserted, Alpha, later Gamma; its programmes went with
        // it.
        assertEquals(0, count("COUNT(*) FROM program_programs WHERE programid = 1"));
        // remove one, then all
        tap(row(1).findViewById(R.id.refresh));
        rows(1);
        // Without a search, update removes every remaining source.
        tap(view("prm", R.id.update));
        rows(0);
        assertEquals(0, count("(SELECT COUNT(*) FROM program_manager) + (SELECT COUNT(*) FROM program_programs)"));
    }

    // ---- job 3: a source's channels

    @Test
    public void aSourcesChannelsShowTheirProgrammeAndRenameToAPlaylistChannel() throws Exception {
        // A playlist channel that a guide channel can be renamed to.
        TestApp.playlist("Home", true, "Sport Channel", "http://127.0.0.1:1/sport");
        openSources();
        // The apostrophe puts a quote character into a stored channel name.
        add(file("guide.xml", guide(0).replace("Sport Plus", "Sport's Plus").getBytes("UTF-8")));
        rows(1);
        // Activation reloads the list with a new cursor, so the old one is kept to tell when that
        // has happened.
        Cursor off = ((CursorAdapter) sources().getAdapter()).getCursor();
        tap(row(0).findViewById(R.id.active));
        until(() -> ((CursorAdapter) sources().getAdapter()).getCursor() != off); // the list has shown it on
        // Opening the source shows its channels in the fragment tagged prshow.
        ManagersTest.tapRow(sources(), rowText(0));
        ListView channels = (ListView) view("prshow", R.id.set_list);
        until(() -> channels.getCount() == 2);
        View bbc = row(channels, 0), sport = row(channels, 1);
        assertEquals("Bbc one", text(bbc, R.id.program_title));
        assertEquals(line(now - 30 * M, now + 30 * M, "Now News"), text(bbc, R.id.time));
        // The description field shows the category, not the desc text.
        assertEquals("News", text(bbc, R.id.description));
        // Started 30 minutes ago: 1800 s / 10 = 180 of 360.
        assertProgress((ProgressBar) bbc.findViewById(R.id.progress_bar), 360, now - 30 * M);
        assertEquals(line(now - 10 * M, now + 50 * M, "Match"), text(sport, R.id.time));
        // record_command opens the channel rename editor tagged prren.
        tap(sport.findViewById(R.id.record_command));
        Fragment editor = fm().findFragmentByTag("prren");
        ((EditText) view("prren", R.id.name)).setText("Bbc one");
        tap(view("prren", R.id.confirm));
        // A name that another channel of the source already has is refused, and the editor stays
        // open.
        editorMessage(editor, R.string.error_channel_exists);
        ((EditText) view("prren", R.id.name)).setText("Sport Channel");
        tap(view("prren", R.id.confirm));
        until(() -> fm().findFragmentByTag("prren") == null && channels.isEnabled()
                && text(row(channels, 1), R.id.program_title).equals("Sport Channel"));
        IptvDatabase db = new IptvDatabase(activity);
        db.openReadable();
        // The playlist's one channel is the activity's current channel, and after the rename it
        // finds the guide's Match at now.
        assertEquals("Match", db.getChannelInfo(activity._channelId, now, true).title);
        db.close();
    }

    // ---- job 4: the playing channel's programme, shifted by the channel's shift

    @Test
    public void thePlayingChannelShowsItsCurrentAndNextProgrammeShifted() throws Exception {
        TestApp.playlist("Home", true, "BBC One", "http://127.0.0.1:1/bbc");
        // Every playlist channel gets a shift of 2 hours, matching guide(2), which puts the first
        // channel's programmes two hours ahead.
        db("UPDATE playlist_channels SET shift = 2");
        openSources();
        add(file("guide.xml", guide(2).getBytes("UTF-8")));
        rows(1);
        tap(row(0).findViewById(R.id.active));
        // Activates the source, then closes the sources panel.
        tap(view("prm", R.id.cancel));
        assertNull(fm().findFragmentByTag("prm"));
        // the channel list: a tap on the strip
        touch(activity.findViewById(R.id.next_channel_layout));
        idleFor(200);
        ListView list = (ListView) fm().findFragmentByTag("mall").getView().findViewById(R.id.alllist);
        until(() -> list.getCount() == 1);
        View ch = row(list, 0);
        // Shown times are the guide times minus the 2 h shift, i.e. now - 30 min to now + 30 min.
        assertEquals(line(now - 30 * M, now + 30 * M, "Now News"), text(ch, R.id.channelitemtime));
        assertProgress((ProgressBar) ch.findViewById(R.id.progress), 360, now - 30 * M);
        touch(activity.findViewById(R.id.next_channel_layout));
        // the header: a tap on the player
        touch(activity.findViewById(R.id.playerview));
        idleFor(300);
        View d = activity.getWindow().getDecorView();
        assertTrue(activity.findViewById(R.id.headoverlay).isShown());
        assertEquals("BBC One", text(d, R.id.headtitle));
        assertEquals("Now News", text(d, R.id.headdesc));
        assertEquals(hm.format(now - 30 * M), text(d, R.id.headstart));
        assertEquals(hm.format(now + 30 * M), text(d, R.id.headend));
        // The following programme is shifted the same way: 2 h after now + 30 min in the guide,
        // now + 30 min on screen.
        assertEquals("Next - " + hm.format(now + 30 * M) + " Late Film", text(d, R.id.headnext));
        assertProgress((ProgressBar) activity.findViewById(R.id.headprogress), 360, now - 30 * M);
        // the info panel
        activity.header_info(null);
        assertTrue(activity.findViewById(R.id.infooverlay).isShown());
        assertEquals("Now News", text(d, R.id.infotitle));
        assertEquals("About Now News", text(d, R.id.infodesc));
    }

    // ---- rules

    @Test
    public void aFailedQueryIsThrownNotAnsweredWithTheLastCursor() {
        IptvDatabase db = new IptvDatabase(RuntimeEnvironment.getApplication());
        db.openReadable();
        // A successful query first, so that a cursor from it exists when the failing one runs.
        db.rawQuery("SELECT 1");
        assertThrows(SQLiteException.class, () -> db.rawQuery("SELECT title FROM no_such_table"));
        db.close();
    }

    @Test
    public void namesAreNormalisedAndTransliteratedToLogoNames() throws Exception {
        openSources();
        ProgramListFragment prm = (ProgramListFragment) fm().findFragmentByTag("prm");
        // Lowercases the name and drops a bracketed tag and a trailing +N shift.
        assertEquals("channel one", prm.normalizeName("Channel One (HD) +2"));
        // Trims, and removes a -05:30 offset while keeping other dashed words such as -x.
        assertEquals("news -x", prm.normalizeName(" News -05:30 -x "));
        // Adds an l_ prefix, transliterates the Cyrillic letters, and drops tags and offsets as
        // normalizeName does.
        assertEquals("l_none", prm.toResourceName(activity, "Ноне (HD) -05:30"));
        // The extra Plus and the ! do not stop both spellings from giving the same resource name.
        assertEquals("l_none", prm.toResourceName(activity, "None  Plus!"));
        // A name with no matching resource gives back an empty string.
        assertEquals("", prm.toResourceName(activity, "Unknown"));
    }
}
