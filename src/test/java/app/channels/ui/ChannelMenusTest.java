/*
 * Drives MainActivity with real touches and clicks against a seeded database, then checks which
 * menu fragment is shown, what its rows say and which channel plays. Each test seeds the tables,
 * stores the starting menu, channel and group in the main preferences and starts the activity;
 * helpers tap, wait for a menu by fragment tag and compare _channelId, the saved channelid and
 * _currentUrl. Stored menu ids map to tags: 0 mall, 1 mfav, 2 mgrp, 3 mgrpc.
 */
package app.channels.ui;

import static com.velmeria.iptv.TestApp.idle;
import static com.velmeria.iptv.TestApp.mainPreferences;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.velmeria.iptv.IptvDatabase;
import com.velmeria.iptv.MainActivity;
import com.velmeria.iptv.R;
import com.velmeria.iptv.TestApp;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The channel menus and the guide over the player, driven by taps. Channels: 1 Alpha, 2 Beta's, 3 Gamma in the
 * active playlist "Main", 4 Delta in an inactive one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp")
public class ChannelMenusTest {

    /**
     * Stream URLs of Alpha and Gamma, the channels the tests play and compare with _currentUrl.
     */
    static final String A = "http://127.0.0.1/a", G = "http://127.0.0.1/g";

    /**
     * Groups 1 News, 2 Kid's, 12 Sport; Alpha .1., Beta's .1.2. (favourite), Gamma .12. (favourite, shift 2, a logo),
     * Delta .1. (favourite). Source 1 (active): Alpha's programme now, one two days ago, Gamma's stored 2 hours
     * ahead; source 2 (inactive): Beta's programme now.
     */
    static void seed() {
        TestApp.playlist("Main", true, "Alpha", A, "Beta's", "http://127.0.0.1/b", "Gamma", G);
        TestApp.playlist("Old", false, "Delta", "http://127.0.0.1/d");
        long now = System.currentTimeMillis();
        // Names carry apostrophes, doubled in SQL, so the upper-case searches below also check
        // quotes and case.
        sql("INSERT INTO group_manager (_id,name,namelow) VALUES (1,'News','news'),(2,'Kid''s','kid''s'),(12,'Sport','sport')");
        // Groups are stored as dot-wrapped ids, so '.1.2.' is in groups 1 and 2 and a match on
        // '.1.' never hits '.12.': News counts Alpha and Beta's, not Gamma, and not Delta, whose
        // playlist is inactive.
        sql("UPDATE playlist_channels SET groups = '.1.' WHERE _id IN (1,4)");
        sql("UPDATE playlist_channels SET groups = '.1.2.', favorite = 1 WHERE _id = 2");
        // Shift 2 moves Gamma's programmes two hours earlier on the guide; the logo name resolves
        // to a drawable shown in its row.
        sql("UPDATE playlist_channels SET groups = '.12.', favorite = 1, shift = 2, logo = 'icon_nav_epg' WHERE _id = 3");
        sql("UPDATE playlist_channels SET favorite = 1 WHERE _id = 4");
        sql("INSERT INTO program_manager (_id,name,active) VALUES (1,'Guide',1),(2,'Other',0)");
        sql("INSERT INTO program_channels (name,namelow,programid,channelid) VALUES ('Alpha','alpha',1,'a'),"
                + "('Gamma','gamma',1,'g'),('Beta''s','beta''s',2,'b')");
        // Relative to now: Morning News from 30 minutes ago to 30 ahead, Old Film an hour two days
        // back, Match 90 to 150 minutes ahead, Hidden now but in the inactive source.
        sql("INSERT INTO program_programs (title,start,end,programid,channelid) VALUES ('Morning News',?,?,1,'a'),"
                + "('Old Film',?,?,1,'a'),('Match',?,?,1,'g'),('Hidden',?,?,2,'b')",
                now - 1800000, now + 1800000, now - 172800000, now - 169200000,
                now + 5400000, now + 9000000, now - 1800000, now + 1800000);
    }

    /**
     * Opens and closes its own writable connection per statement, binding args to the ?
     * placeholders in order.
     */
    static void sql(String sql, Object... args) {
        IptvDatabase db = new IptvDatabase(RuntimeEnvironment.getApplication());
        db.openWritable();
        db.database.execSQL(sql, args);
        db.close();
    }

    /**
     * Seeds before starting and commits synchronously, so MainActivity reads the stored menu,
     * channel and group when it is created.
     */
    static MainActivity start(int menuId, int channelId, int groupId) {
        seed();
        mainPreferences().edit().putInt("menuid", menuId).putInt("channelid", channelId).putInt("groupid", groupId).commit();
        return TestApp.startMain().get();
    }

    /** A tap at x,y of the screen, handed down by the window to the view under it. */
    static void tap(MainActivity activity, int x, int y) {
        View decor = activity.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        // Both events go to the decor view, so the window's own hit testing picks the target, as a
        // real finger would.
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Advancing the main looper 300 ms lets delayed work, such as the strip's 100 ms menu
        // opening, run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** The strip at the right edge: opens the last used menu after 100 ms, or closes an open one. */
    static void tapStrip(MainActivity activity) {
        View decor = activity.getWindow().getDecorView();
        tap(activity, decor.getWidth() - 10, decor.getHeight() / 2);
    }

    /** A plain tap on the player, right of the menus and left of the strip. */
    static void tapPlayer(MainActivity activity) {
        View decor = activity.getWindow().getDecorView();
        // 150 pixels from the right edge is past the menus yet short of the strip.
        tap(activity, decor.getWidth() - 150, decor.getHeight() / 2);
    }

    /** The menu shown in the player view once its list has loaded and been laid out with the given rows. */
    static ListView menu(MainActivity activity, String tag, int rows) throws InterruptedException {
        // All channels and favourites share a layout whose list is alllist; the group menus use
        // listView.
        int listId = tag.equals("mall") || tag.equals("mfav") ? R.id.alllist : R.id.listView;
        TestApp.idleUntil(() -> {
            Fragment f = activity.getFragmentManager().findFragmentByTag(tag);
            if (f == null || !f.isResumed() || f.getView().getParent() != activity.findViewById(R.id.playerview)) return false;
            ListView l = f.getView().findViewById(listId);
            // Alpha 1 means the list is fully visible; equal count and child count mean the rows
            // are loaded and all laid out.
            return l.getAlpha() == 1f && l.getCount() == rows && l.getChildCount() == rows;
        }, 5000);
        // Only one menu may sit in the player view at a time.
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.playerview)).getChildCount());
        return activity.getFragmentManager().findFragmentByTag(tag).getView().findViewById(listId);
    }

    static View root(ListView l) {
        return l.getRootView().findViewById(R.id.playerview);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static void click(ListView l, int id) {
        root(l).findViewById(id).performClick();
        idle();
    }

    static void tapRow(ListView l, int pos) {
        // Goes through the list's item-click path with the row's view, position and id.
        l.performItemClick(l.getChildAt(pos), pos, l.getItemIdAtPosition(pos));
        idle();
    }

    static void type(ListView l, int searchButton, int field, String s) {
        click(l, searchButton);
        ((TextView) root(l).findViewById(field)).setText(s);
    }

    static void assertPlays(MainActivity activity, int channelId, String url) {
        // Field, saved preference and URL must all agree on the played channel.
        assertEquals(channelId, activity._channelId);
        assertEquals(channelId, mainPreferences().getInt("channelid", 0));
        assertEquals(url, activity._currentUrl);
    }

    @Test
    public void allChannelsListsFiltersAndPlays() throws Exception {
        MainActivity activity = start(0, 2, 0);
        tapStrip(activity);
        ListView l = menu(activity, "mall", 3);
        assertEquals("All channels", text(root(l), R.id.allheadertext));
        View alpha = l.getChildAt(0), gamma = l.getChildAt(2);
        assertEquals("1.Alpha", text(alpha, R.id.channelitemprogram));
        assertEquals("Alpha", text(alpha, R.id.channelitemname));
        assertTrue(text(alpha, R.id.channelitemtime).endsWith(" Morning News"));
        assertEquals("Main", text(alpha, R.id.channelitemchannel));
        assertEquals("3.Gamma", text(gamma, R.id.channelitemprogram));
        // Gamma's name text is empty and its logo comes from the icon_nav_epg drawable.
        assertEquals("", text(gamma, R.id.channelitemname));
        assertEquals(R.drawable.icon_nav_epg,
                shadowOf(((ImageView) gamma.findViewById(R.id.channelitemlogo)).getDrawable()).getCreatedFromResId());
        // The playing channel, Beta's, is checked at position 1.
        assertEquals(1, l.getCheckedItemPosition());

        // "A'S" matches only Beta's, so the search ignores case and keeps the apostrophe.
        type(l, R.id.allsearch, R.id.allseach, "A'S");
        l = menu(activity, "mall", 1);
        assertEquals("1.Beta's", text(l.getChildAt(0), R.id.channelitemprogram));
        // A second click on the search button brings all three rows back.
        click(l, R.id.allsearch);
        l = menu(activity, "mall", 3);

        tapRow(l, 2);
        assertPlays(activity, 3, G);
        assertEquals(2, l.getCheckedItemPosition());
        // Playing from a menu records that menu, 0, as the last used one.
        assertEquals(0, mainPreferences().getInt("menuid", -1));
    }

    @Test
    public void favouritesListOnlyFavouritesOfActivePlaylists() throws Exception {
        // Delta is a favourite but its playlist is inactive, so only Beta's and Gamma are listed.
        MainActivity activity = start(1, 2, 0);
        tapStrip(activity);
        ListView l = menu(activity, "mfav", 2);
        assertEquals("Favourites", text(root(l), R.id.allheadertext));
        // Numbers come from list position: Beta's is channel 2 but row 1.
        assertEquals("1.Beta's", text(l.getChildAt(0), R.id.channelitemprogram));
        assertEquals("2.Gamma", text(l.getChildAt(1), R.id.channelitemprogram));
        assertEquals(0, l.getCheckedItemPosition());
        type(l, R.id.allsearch, R.id.allseach, "M");
        l = menu(activity, "mfav", 1);
        tapRow(l, 0);
        assertPlays(activity, 3, G);
        assertEquals(1, mainPreferences().getInt("menuid", -1));
    }

    @Test
    public void groupsCountByDottedIdsAndOpenTheirChannels() throws Exception {
        MainActivity activity = start(2, 1, 0);
        tapStrip(activity);
        ListView l = menu(activity, "mgrp", 3);
        // Sorted by name, each with its count of channels from active playlists.
        assertEquals("1.Kid's(1)", text(l.getChildAt(0), R.id.nameView));
        assertEquals("2.News(2)", text(l.getChildAt(1), R.id.nameView));
        assertEquals("3.Sport(1)", text(l.getChildAt(2), R.id.nameView));
        type(l, R.id.searchIcon, R.id.searchField, "D'S");
        l = menu(activity, "mgrp", 1);
        click(l, R.id.searchIcon);
        l = menu(activity, "mgrp", 3);

        tapRow(l, 2);
        // Opening a group stores its id and switches to menu 3, that group's channels.
        assertEquals(12, activity._groupId);
        assertEquals(12, mainPreferences().getInt("groupid", 0));
        l = menu(activity, "mgrpc", 1);
        assertEquals("Sport", text(root(l), R.id.titleView));
        assertEquals("1.Gamma", text(l.getChildAt(0), R.id.nameView));
        assertEquals(3, mainPreferences().getInt("menuid", -1));
        tapRow(l, 0);
        assertPlays(activity, 3, G);
        assertEquals(0, l.getCheckedItemPosition());

        // The group button returns to the group list and clears the chosen group to 0.
        click(l, R.id.groupIcon);
        menu(activity, "mgrp", 3);
        assertEquals(0, activity._groupId);
        assertEquals(0, mainPreferences().getInt("groupid", -1));
    }

    @Test
    public void headerButtonsSwitchMenusAndTheLastOneReopens() throws Exception {
        MainActivity activity = start(0, 1, 0);
        tapStrip(activity);
        ListView l = menu(activity, "mall", 3);
        click(l, R.id.allfavorites);
        l = menu(activity, "mfav", 2);
        // in favourites the two buttons say what they open there
        assertEquals(activity.getString(R.string.cd_all), root(l).findViewById(R.id.allcontents).getContentDescription());
        assertEquals(activity.getString(R.string.cd_groups), root(l).findViewById(R.id.allfavorites).getContentDescription());
        click(l, R.id.allcontents);
        l = menu(activity, "mall", 3);
        // In all channels the contents button opens the group level, here the group list since no
        // group is chosen yet.
        click(l, R.id.allcontents);
        l = menu(activity, "mgrp", 3);
        click(l, R.id.favIcon);
        l = menu(activity, "mfav", 2);
        click(l, R.id.allfavorites);
        l = menu(activity, "mgrp", 3);
        tapRow(l, 1);
        // News holds Alpha and Beta's; Alpha, playing, is checked at row 0.
        l = menu(activity, "mgrpc", 2);
        assertEquals(0, l.getCheckedItemPosition());
        click(l, R.id.allIcon);
        l = menu(activity, "mall", 3);
        // With News chosen, the same button now lands on its channels instead of the group list.
        click(l, R.id.allcontents);
        l = menu(activity, "mgrpc", 2);
        click(l, R.id.favIcon);
        l = menu(activity, "mfav", 2);
        click(l, R.id.allfavorites);
        menu(activity, "mgrpc", 2);

        // The strip closes the open menu, and the last one, 3, stays stored for the next opening.
        tapStrip(activity);
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.playerview)).getChildCount());
        assertEquals(3, mainPreferences().getInt("menuid", -1));
        tapStrip(activity);
        menu(activity, "mgrpc", 2);
        // A tap on the player closes the menu without bringing up the header overlay.
        tapPlayer(activity);
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.playerview)).getChildCount());
        assertFalse(activity.findViewById(R.id.headoverlay).isShown());
    }

    /** Records the texts EpgShow draws, with their paint colour at the time. */
    static class Recorder extends Canvas {
        final List<String> texts = new ArrayList<>();
        final List<Integer> colors = new ArrayList<>();
        final List<Float> xs = new ArrayList<>();

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
            colors.add(paint.getColor());
            xs.add(x);
        }

        int color(String text) {
            // A text never drawn gives index -1, so the lookup throws.
            return colors.get(texts.indexOf(text));
        }
    }

    @Test
    public void guideShowsTodaysProgrammesAndPlaysFromTaps() throws Exception {
        MainActivity activity = start(0, 2, 0);
        // With no menu open, a tap on the player shows the header overlay.
        tapPlayer(activity);
        View header = activity.findViewById(R.id.headoverlay);
        assertTrue(header.isShown());
        clickText((ViewGroup) header, "Guide");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Fragment guide = activity.getFragmentManager().findFragmentByTag("epg");
        // The guide opens in frmrgn, not in the player view like the menus.
        assertEquals(activity.findViewById(R.id.frmrgn), guide.getView().getParent());
        View epg = guide.getView().findViewById(R.id.epg_show);
        assertTrue(epg.getHeight() > 0);
        epg.draw(new Recorder());
        Recorder r = new Recorder();
        epg.draw(r);
        assertTrue(r.texts.containsAll(List.of("1.Alpha", "2.Beta's", "3.Gamma", "Morning News", "Match")));
        // Hidden belongs to the inactive source and Old Film is two days old, so neither is drawn.
        assertFalse(r.texts.contains("Hidden"));
        assertFalse(r.texts.contains("Old Film"));
        Resources res = activity.getResources();
        // The playing channel, Beta's, is drawn in black, the others in white.
        assertEquals(res.getColor(R.color.black), r.color("2.Beta's"));
        assertEquals(res.getColor(R.color.white), r.color("1.Alpha"));
        // Gamma's two-hour shift moves Match's start from 90 minutes ahead to 30 minutes ago, the
        // start of Morning News, so both titles sit within 30 pixels.
        assertEquals(r.xs.get(r.texts.indexOf("Morning News")), r.xs.get(r.texts.indexOf("Match")), 30f);

        int row = res.getDimensionPixelSize(R.dimen.rowheight), gap = res.getDimensionPixelSize(R.dimen.gap);
        // The vertical middle of the first channel row, below the header and one gap.
        int top = res.getDimensionPixelSize(R.dimen.headerHeight) + gap + row / 2;
        int column = res.getDimensionPixelSize(R.dimen.channelColumnWidth);
        // A tap in the name column plays that row's channel, Alpha, and leaves the guide open.
        tapView(epg, column / 2, top);
        assertPlays(activity, 1, A);
        assertTrue(guide.isAdded());

        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        // Two hours span the width right of the name column and gap; e.g. with 750 pixels left,
        // 7200000 / 750 = 9600 ms per pixel, by integer division.
        long perPixel = 7200000 / (res.getDisplayMetrics().widthPixels - column - gap);
        // Now's offset from midnight in pixels, moved right of the name column and corrected for
        // the guide's horizontal scroll.
        int x = (int) ((System.currentTimeMillis() - midnight.getTimeInMillis()) / perPixel) + column - epg.getScrollX();
        // Two rows and gaps down is Gamma's row; tapping its programme at the current time plays
        // Gamma and closes the guide.
        tapView(epg, x, top + 2 * (row + gap));
        assertPlays(activity, 3, G);
        assertNull(activity.getFragmentManager().findFragmentByTag("epg"));
    }

    static void tapView(View v, int x, int y) {
        long t = SystemClock.uptimeMillis();
        // Sent straight to the view, so x and y are in its own coordinates.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    static void clickText(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            // Clicks every matching TextView, Buttons included, searching child groups depth
            // first.
            if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) v.performClick();
            else if (v instanceof ViewGroup) clickText((ViewGroup) v, text);
        }
    }
}
