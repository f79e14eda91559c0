/*
 * Helpers shared by the app's Robolectric tests. They build the intent StartActivity hands over
 * when no settings are served, and start MainActivity with the first-run preferences and the
 * storage permission already in place. They also seed and read the app's SQLite database through
 * IptvDatabase, answer a permission request and drive the main looper. Each database helper opens
 * its own IptvDatabase and closes it before returning, so no connection outlives a call. Because
 * the main looper runs only when idled, tests wait on real background threads with idleUntil,
 * which idles and polls in turn.
 */
package com.velmeria.iptv;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Shared test helpers: the launcher's default hand-over to MainActivity, data, and waiting. */
public final class TestApp {

    /** The intent StartActivity hands MainActivity when nothing serves the settings. */
    public static Intent defaultIntent() {
        // The two rows and the null custom string match what StartActivityTest's fallback test
        // reads from the launcher, so a MainActivity built from this intent sees what it would
        // after a launch with no server; the cast picks the String overload of putExtra.
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("setting", new Object[][]{{true, 2, 2, 2, 3}, {true, 2, 2, 2, 3}})
                .putExtra("custom", (String) null);
    }

    /** MainActivity as the launcher starts it, past the first-run wizard, with storage allowed. */
    public static ActivityController<MainActivity> startMain() {
        // The preferences are written before MainActivity is built, so its first reads already see
        // manual as true and lastRun as the current time.
        mainPreferences().edit().putBoolean("manual", true).putLong("lastRun", System.currentTimeMillis()).commit();
        // Granted before setup, so a permission check during creation already finds the permission
        // held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // setup takes the activity through create, start, resume and becoming visible; the idle
        // that follows runs what those steps posted to the main looper.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, defaultIntent()).setup();
        idle();
        return controller;
    }

    /** The preferences MainActivity reads with getPreferences. */
    public static android.content.SharedPreferences mainPreferences() {
        // Activity.getPreferences opens the file named by getLocalClassName, which for
        // com.velmeria.iptv.MainActivity in package com.velmeria.iptv is "MainActivity", so tests
        // and activity share one file.
        return RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
    }

    /** Inserts an active playlist with the given channels as name,url pairs and returns its id. */
    public static long playlist(String name, boolean active, String... nameUrl) {
        IptvDatabase db = new IptvDatabase(RuntimeEnvironment.getApplication());
        db.openWritable();
        // addPlaylist gets an empty second argument; the active flag is then written directly onto
        // the new row as 1 or 0.
        long id = db.addPlaylist(name, "");
        db.database.execSQL("UPDATE playlist_manager SET active = ? WHERE _id = ?", new Object[]{active ? 1 : 0, id});
        // nameUrl is read in pairs, name then URL: ("News", "u1", "Film", "u2") adds two channel
        // rows with namelow "news" and "film"; an odd count throws ArrayIndexOutOfBoundsException
        // on the last name.
        for (int i = 0; i < nameUrl.length; i += 2)
            db.database.execSQL("INSERT INTO playlist_channels (name,namelow,url,playlistid) VALUES (?,?,?,?)",
                    new Object[]{nameUrl[i], nameUrl[i].toLowerCase(), nameUrl[i + 1], id});
        db.close();
        return id;
    }

    /** Runs SQL with ? parameters on the app database. */
    public static void sql(String sql, Object... args) {
        IptvDatabase db = new IptvDatabase(RuntimeEnvironment.getApplication());
        db.openWritable();
        // The args bind to the ? marks in order; execSQL returns no rows, so queries go through
        // rows instead.
        db.database.execSQL(sql, args);
        db.close();
    }

    /** The rows a query returns, each as its columns joined by "|". */
    public static java.util.List<String> rows(String sql) {
        IptvDatabase db = new IptvDatabase(RuntimeEnvironment.getApplication());
        db.openReadable();
        java.util.List<String> rows = new java.util.ArrayList<>();
        // No selection arguments are passed, so the query must carry its values inline rather than
        // as ? marks.
        android.database.Cursor c = db.database.rawQuery(sql, null);
        while (c.moveToNext()) {
            StringBuilder row = new StringBuilder();
            // Every column is read as a string and a NULL appends "null": a row of 3, "News" and
            // NULL becomes "3|News|null".
            for (int i = 0; i < c.getColumnCount(); i++) row.append(i > 0 ? "|" : "").append(c.getString(i));
            rows.add(row.toString());
        }
        c.close();
        db.close();
        return rows;
    }

    /** Answers the last permission request as a user tapping Allow. */
    public static void allow(MainActivity activity) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Reuses the code of the last request, whatever it asked for, and reports only
        // WRITE_EXTERNAL_STORAGE as granted; with no request made, getLastRequestedPermission
        // gives null and this throws NullPointerException.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
    }

    /**
     * Runs the tasks already due on the main looper, including those they post in turn, without
     * advancing the looper's clock.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the paused main looper until the condition holds; background threads are real. */
    public static void idleUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        // Each round idles, tests the condition, then sleeps 10 ms; the deadline is checked after
        // the condition, so a condition that turns true on the final round still passes.
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            Thread.sleep(10);
        }
    }

    /**
     * Private, so the class is used only through its static helpers.
     */
    private TestApp() {
    }
}
