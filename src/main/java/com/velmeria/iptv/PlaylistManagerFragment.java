/*
 * Runs the app's list-management work: grouped database edits on a background task, binding of
 * channel rows to the current guide entry, matching channel names to drawable resources, and
 * downloading and unpacking playlist or program files into program.xml. A DatabaseTask runs one
 * numbered edit inside a transaction, then reloads loader 0 so the list shows the result.
 * downloadFile saves the raw file, and detectFileType reads its leading bytes to pick a plain
 * copy, unzip or gunzip. Every file step returns -1 on success or a message string id. The shared
 * cancelled flag stops copy loops early. setDatabase and setCallback must run before the members
 * that use database or callback.
 */
package com.velmeria.iptv;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaylistManagerFragment extends Fragment {
    /**
     * Holds the timer of the latest showTimedMessage so a newer message can cancel the earlier one
     * before it hides anything.
     */
    private CountDownTimer hideTimer = null;
    private IptvDatabase database = null;
    private SettingsCallback callback;
    /**
     * Formats program start and end times, in epoch milliseconds, as 24-hour hours and minutes in
     * the device's default zone.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    /**
     * Static, so every instance shares it; loadSettings overwrites it whenever the remote JSON
     * carries a "time" value.
     */
    public static int updateInterval = 20;
    /**
     * Written only by findActiveRow when store is true: the playlistid of the row being played, or
     * -1 when none is found.
     */
    public int playlistId = -1;
    /**
     * The download loop and the three copy loops check this after each 1024-byte buffer, so
     * setting it leaves a partly written output file.
     */
    public boolean cancelled = false;
    /**
     * Compared in verifySignature against the decrypted form of this value, not used directly.
     */
    private final String signatureHash = "02c2532d203bf4f99512c7ce23e00a089a117f6b8a5833c759c136ced26fd3420a6a2f295348e531a0cece5292a9772c";

    /**
     * Short string keys grouped by screen; the indentation places each add, rename and show key
     * under its dialog key.
     */
    public final String

        playlistManagerDialog = "plmdlg",
            playlistManagerAdd = "plmadd",
            playlistManagerRename = "plmren",

            playlistManagerShow = "plshow",

            groupManagerAdd = "grmadd",
            groupManagerRename = "grmren",

            groupManagerShow = "grshow",

            categoryRename = "cren",

            channelAdd = "chadd",
            channelRename = "chren",

        programManagerDialog = "prmdlg",
            programManagerAdd = "prmadd",
            programManagerRename = "prmren",

            programShow = "prshow",

            programRename = "prren",

        userManagerAdd = "umradd",

            menuAll = "mall",
            menuFavorites = "mfav",
            menuGroup = "mgrp",
            menuGroupCount = "mgrpc"

    ;

    /**
     * Runs one of fifteen database edits (mode 0 to 14) off the UI thread. Group membership lives
     * in playlist_channels.groups as dot-delimited ids, so removing group 3 from ".3.7." replaces
     * ".3." with "." and leaves ".7.". Modes 0, 3, 7, 10 and 12 read id. Modes 2, 6, 9, 11 and 14
     * read the cursor's _id column. Mode 4 reads both, and modes 1, 5, 8 and 13 read neither.
     */
    public class DatabaseTask extends AsyncTask<Void, Void, Void> {

        /**
         * The constructors without an id argument leave id at 0, and those without a cursor leave
         * cursor null, so the chosen mode must match the constructor used.
         */
        private int mode, id;
        private ProgressBar progressBar;
        private Cursor cursor;

        public DatabaseTask(int m, int i, ProgressBar p) {
            mode = m;
            id = i;
            progressBar = p;
        }

        public DatabaseTask(int m, ProgressBar p) {
            mode = m;
            progressBar = p;
        }

        public DatabaseTask(int m, int i, ProgressBar p, Cursor c) {
            mode = m;
            id = i;
            progressBar = p;
            cursor = c;
        }

        public DatabaseTask(int m, ProgressBar p, Cursor c) {
            mode = m;
            progressBar = p;
            cursor = c;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Alpha is restored because animateLoading may have faded this bar to 0 on an earlier
            // load.
            progressBar.setAlpha(1.0f);
            progressBar.setVisibility(ProgressBar.VISIBLE);
            // Disables the whole fragment view tree so no input can start another edit until
            // onPostExecute re-enables it.
            setEnabledRecursive(PlaylistManagerFragment.this.getView(), false);
        }

        @Override
        protected Void doInBackground(Void... params) {
            database.openWritable();
            // Groups all statements of the chosen mode so they commit together when the
            // transaction ends.
            database.database.beginTransactionNonExclusive();
            switch (mode) {
                case 0:
                    // Mode 0: for group 5, a channel with ".2.5." matches '%.5.%' and becomes
                    // ".2."; the group row is then deleted. The selection resets to group 0 and
                    // menu 2 and is persisted.
                    database.execute("UPDATE playlist_channels SET groups = REPLACE(groups,'." + id + ".','.') WHERE groups LIKE '%." + id + ".%'");
                    database.execute("DELETE FROM group_manager WHERE _id = " + id);
                    getMainActivity()._groupId = 0;
                    getMainActivity()._menuId = 2;
                    saveIntSetting("groupid", getMainActivity()._groupId);
                    saveIntSetting("menuid", getMainActivity()._menuId);
                    break;
                case 1:
                    // Mode 1: every channel is reset to "." (no groups) before all group rows are
                    // removed.
                    database.execute("UPDATE playlist_channels SET groups = '.'");
                    database.execute("DELETE FROM group_manager");
                    getMainActivity()._groupId = 0;
                    getMainActivity()._menuId = 2;
                    saveIntSetting("groupid", getMainActivity()._groupId);
                    saveIntSetting("menuid", getMainActivity()._menuId);
                    break;
                case 2:
                    // Mode 2: deletes each group listed in the cursor. The selection resets only
                    // when one of them is the current group, but both settings are saved either
                    // way.
                    if (cursor.moveToFirst()) {
                        while (!cursor.isAfterLast()) {
                            database.execute("UPDATE playlist_channels SET groups = REPLACE(groups,'." + cursor.getInt(cursor.getColumnIndex("_id")) + ".','.') WHERE groups LIKE '%." + cursor.getInt(cursor.getColumnIndex("_id")) + ".%'");
                            database.execute("DELETE FROM group_manager WHERE _id = " + cursor.getInt(cursor.getColumnIndex("_id")));
                            if (cursor.getInt(cursor.getColumnIndex("_id")) == getMainActivity()._groupId) {
                                getMainActivity()._groupId = 0;
                                getMainActivity()._menuId = 2;
                            }
                            cursor.moveToNext();
                        }
                    }
                    saveIntSetting("groupid", getMainActivity()._groupId);
                    saveIntSetting("menuid", getMainActivity()._menuId);
                    break;
                case 3:
                    // Mode 3 strips group id from every channel but keeps the group row itself.
                    database.execute("UPDATE playlist_channels SET groups = REPLACE(groups,'." + id + ".','.') WHERE groups LIKE '%." + id + ".%'");
                    break;
                case 4:
                    if (cursor.moveToFirst()) while (!cursor.isAfterLast()) {
                        // Mode 4 strips group id only from the channels listed in the cursor. No
                        // LIKE filter is needed, because REPLACE leaves a row unchanged when the
                        // token is absent.
                        database.execute("UPDATE playlist_channels SET groups = REPLACE(groups,'." + id + ".','.') WHERE _id = " + cursor.getInt(cursor.getColumnIndex("_id")));
                        cursor.moveToNext();
                    }
                    break;
                case 5:
                    // Mode 5 clears favorites only on channels whose playlist is marked active.
                    database.execute("UPDATE playlist_channels SET favorite = 0 WHERE favorite = 1 AND playlistid IN (SELECT _id FROM playlist_manager WHERE active = 1)");
                    break;
                case 6:
                    if (cursor.moveToFirst()) while (!cursor.isAfterLast()) {
                        // Mode 6 clears the favorite flag for each channel _id in the cursor.
                        database.execute("UPDATE playlist_channels SET favorite = 0 WHERE favorite = 1 AND _id = " + cursor.getInt(cursor.getColumnIndex("_id")));
                        cursor.moveToNext();
                    }
                    break;
                case 7:
                    // Mode 7 removes one playlist together with all of its channels.
                    database.execute("DELETE FROM playlist_manager WHERE _id = " + id);
                    database.execute("DELETE FROM playlist_channels WHERE playlistid = " + id);
                    break;
                case 8:
                    // Mode 8 empties both playlist tables.
                    database.execute("DELETE FROM playlist_channels");
                    database.execute("DELETE FROM playlist_manager");
                    break;
                case 9:
                    if (cursor.moveToFirst()) {
                        while (!cursor.isAfterLast()) {
                            // Mode 9 does the work of mode 7 for each playlist _id in the cursor.
                            database.execute("DELETE FROM playlist_manager WHERE _id = " + cursor.getInt(cursor.getColumnIndex("_id")));
                            database.execute("DELETE FROM playlist_channels WHERE playlistid = " + cursor.getInt(cursor.getColumnIndex("_id")));
                            cursor.moveToNext();
                        }
                    }
                    break;
                case 10:
                    // Mode 10 removes a playlist's channels but keeps its playlist_manager row.
                    database.execute("DELETE FROM playlist_channels WHERE playlistid = " + id);
                    break;
                case 11:
                    if (cursor.moveToFirst()) {
                        while (!cursor.isAfterLast()) {
                            // Mode 11 deletes each channel _id in the cursor.
                            database.execute("DELETE FROM playlist_channels WHERE _id = " + cursor.getInt(cursor.getColumnIndex("_id")));
                            cursor.moveToNext();
                        }
                    }
                    break;
                case 12:
                    // Mode 12 removes one program source, its channel list and all its program
                    // entries.
                    database.execute("DELETE FROM program_manager WHERE _id = " + id);
                    database.execute("DELETE FROM program_channels WHERE programid = " + id);
                    database.execute("DELETE FROM program_programs WHERE programid = " + id);
                    break;
                case 13:
                    // Mode 13 empties all three program tables.
                    database.execute("DELETE FROM program_manager");
                    database.execute("DELETE FROM program_channels");
                    database.execute("DELETE FROM program_programs");
                    break;
                case 14:
                    if (cursor.moveToFirst()) {
                        while (!cursor.isAfterLast()) {
                            // Mode 14 does the work of mode 12 for each program _id in the cursor.
                            database.execute("DELETE FROM program_manager WHERE _id = " + cursor.getInt(cursor.getColumnIndex("_id")));
                            database.execute("DELETE FROM program_channels WHERE programid = " + cursor.getInt(cursor.getColumnIndex("_id")));
                            database.execute("DELETE FROM program_programs WHERE programid = " + cursor.getInt(cursor.getColumnIndex("_id")));
                            cursor.moveToNext();
                        }
                    }
                    break;
            }
            // Marking success before endTransaction makes the end commit the statements instead of
            // rolling them back.
            database.database.setTransactionSuccessful();
            database.database.endTransaction();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressBar.setVisibility(ProgressBar.GONE);
            setEnabledRecursive(PlaylistManagerFragment.this.getView(), true);
            // Forces loader 0 to query again so the list reflects the committed changes.
            getLoaderManager().getLoader(0).forceLoad();
        }

    }

    public void setDatabase(IptvDatabase db) {
        database = db;
    }

    /**
     * Only enables or disables the activity's _playerView; no other view changes.
     */
    public void setSearchEnabled(boolean is) {
        // A recreated activity restores its fragments before it has bound its views
        if (getMainActivity()._playerView != null) getMainActivity()._playerView.setEnabled(is);
    }

    /**
     * Recurses depth-first because setEnabled on a ViewGroup does not reach its children in
     * Android.
     */
    public void setEnabledRecursive(View v, boolean is) {
        v.setEnabled(is);
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++)
                setEnabledRecursive(vg.getChildAt(i), is);
        }
    }

    /**
     * With is true, the list hides at once and the bar shows fully. With is false, both cross-fade
     * over the platform's long animation time.
     */
    public void animateLoading(final ListView l, final ProgressBar p, boolean is) {
        int animTime = getResources().getInteger(android.R.integer.config_longAnimTime);
        if (is) {
            l.setAlpha(0f);
            p.setAlpha(1f);
            p.setVisibility(ProgressBar.VISIBLE);
        }
        if (!is) {
            l.animate()
                    .alpha(1f)
                    .setDuration(animTime)
                    .setListener(null);
            p.animate()
                    .alpha(0f)
                    .setDuration(animTime)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // GONE after the fade, so the invisible bar no longer takes layout
                            // space.
                            p.setVisibility(ProgressBar.GONE);
                        }
                    });
        }
    }

    /**
     * commit writes synchronously; DatabaseTask calls this from its background thread, where
     * blocking is acceptable.
     */
    public void saveIntSetting(String key, int value) {
        getMainActivity()._sharedEditor = getMainActivity()._sharedPref.edit();
        getMainActivity()._sharedEditor.putInt(key, value).commit();
    }

    public void setCallback(SettingsCallback cb) {
        callback = cb;
    }

    /**
     * Searches only when _isActiveStarted is set. Returns the cursor position of the row whose _id
     * equals _channelId, or -1. The cursor is left on the match, or after the last row when there
     * is no match.
     */
    public int findActiveRow(Cursor c, boolean store) {
        if (getMainActivity()._isActiveStarted) {
            for (c.moveToFirst(); !c.isAfterLast();) {
                if (c.getInt(c.getColumnIndex("_id")) == getMainActivity()._channelId) {

                    if (store) playlistId = c.getInt(c.getColumnIndex("playlistid"));

                    return c.getPosition();
                }
                c.moveToNext();
            }


        }

        if (store) playlistId = -1;

        return -1;
    }

    public void selectNextItem(int position, int last, Cursor c) {
        position++;
        // Clamps the next position. From 4 the target is 5 while last exceeds 5; otherwise it is
        // the last row. With an empty cursor, count - 1 is -1 and the result becomes 0.
        c.moveToPosition(((last > (position)) ? position : c.getCount() - 1) < 0 ? 0 : (last > (position)) ? position : c.getCount() - 1);
        if (getMainActivity()._currentUrl.equals(c.getString(c.getColumnIndex("url"))))
            getMainActivity()._currentUrl = c.getString(c.getColumnIndex("url"));
    }

    public boolean isValidUrl(String url) {
        Pattern p = Pattern.compile("^(https?\\:\\/\\/)?(([a-z0-9]{1})((\\.[a-z0-9-])|([a-z0-9-]))*\\.([a-z]{2,6})|((25[0-5]|2[0-4][0-9]|[0-1][0-9]{2}|[0-9]{2}|[0-9])(\\.(25[0-5]|2[0-4][0-9]|[0-1][0-9]{2}|[0-9]{2}|[0-9])){3}))(\\:[0-9]{1,5})?(((\\/|\\?)+[a-z0-9-_.\\?\\&\\/\\:\\=\\@]+)?\\/?)$", Pattern.CASE_INSENSITIVE);
        return p.matcher(url).matches();
    }

    /**
     * True when the table has 0 or 1 rows, and also when the count query returns no row.
     */
    public boolean hasLessThanTwoRows(String t) {
        database.openReadable();
        Cursor c = database.rawQuery("SELECT COUNT(*) as count FROM " + t);
        boolean is;
        if (c.getCount() > 0 && c.moveToFirst()) is = c.getInt(c.getColumnIndex("count")) < 2;
        else is = true;
        c.close();
        return is;
    }

    /**
     * name is a drawable resource name. When it is empty, the channel text goes into title and
     * icon uses l_none; otherwise title is cleared and the icon comes from name. Fields are reset
     * first so a reused row shows no stale program.
     */
    public void bindChannelProgram(Context context, String name, String channel, TextView title, ImageView icon,
                            TextView number, TextView programTitle, TextView programCategory,
                            ProgressBar programProgress, int programId, String catId, long time) {

        title.setText(name.isEmpty() ? channel : "");
        icon.setImageResource(context.getResources().getIdentifier(name.isEmpty() ? "l_none" : name, "drawable", context.getPackageName()));
        number.setText(channel);
        programTitle.setText(null);
        programCategory.setText(null);
        programProgress.setProgress(0);

        if (programId > 0) {
            database.openReadable();
            // Selects the entry whose start to end range contains time. Single quotes in catId are
            // doubled for the SQL literal, so O'Neil becomes O''Neil.
            Cursor c = database.rawQuery("SELECT title,category,start,end FROM program_programs WHERE programid = " + programId + " AND channelid = '" + catId.replace("'", "''") + "' AND start <= " + time + " AND end >= " + time + " LIMIT 1");
            if (c.moveToFirst()) {
                programTitle.setText(timeFormat.format(c.getLong(c.getColumnIndex("start"))) + " - " + timeFormat.format(c.getLong(c.getColumnIndex("end"))) + " " + c.getString(c.getColumnIndex("title")));
                programCategory.setText(c.getString(c.getColumnIndex("category")));
                // Progress is counted in 10-second steps. A 60-minute program spans 3,600,000 ms,
                // giving a max of 360, and 15 minutes in gives a progress of 90.
                programProgress.setMax((int) (c.getLong(c.getColumnIndex("end")) - c.getLong(c.getColumnIndex("start"))) / 10000);
                programProgress.setProgress((int) (time - c.getLong(c.getColumnIndex("start"))) / 10000);
            }
            c.close();
        }
    }

    /**
     * Like bindChannelProgram, but looks the channel up by lowercase name in program_channels and
     * shifts the guide by offset hours. number shows "id.channel" when id is non-zero, so 3 and
     * "101" give "3.101".
     */
    public void bindProgramInfo(Context context, String name, String channel, String catId, String cat, TextView title, ImageView icon,
                         TextView number, TextView programTitle, TextView programCategory,
                         ProgressBar programProgress, int programId, long offset, int id, long time) {
        title.setText(name.isEmpty() ? channel : "");
        icon.setImageResource(context.getResources().getIdentifier(name.isEmpty() ? "l_none" : name, "drawable", context.getPackageName()));
        number.setText(id == 0 ? channel : (id + "." + channel));
        programTitle.setText(null);
        programCategory.setText(cat);
        programProgress.setProgress(0);
        if (programId > 0) {
            // With offset 2, the lookup time is time plus 7,200,000 ms, moving the request into
            // the guide's time frame.
            long timeFinal = (time +
                    TimeUnit.MILLISECONDS.convert(offset, TimeUnit.HOURS));
            database.openReadable();
            // The LEFT JOIN returns the channel row even when no program covers the time; its
            // start is then null.
            Cursor c = database.rawQuery("SELECT title,category,start,end FROM program_channels prc" +
                    " LEFT JOIN program_programs pr ON pr.programid = " + programId + " AND pr.channelid = prc.channelid" +
                    " AND pr.start <= " + timeFinal + " AND pr.end >= " + timeFinal +
                    " WHERE prc.programid = " + programId + " AND prc.namelow = '" + catId.replace("'", "''") + "'");
            // getLong reads a null start as 0, so the check on start skips channels with no
            // current program.
            if (c.moveToFirst() && c.getLong(c.getColumnIndex("start")) > 0) {
                // Subtracting the same offset turns the guide times back into the viewer's clock
                // for display.
                programTitle.setText(timeFormat.format(c.getLong(c.getColumnIndex("start")) -
                        TimeUnit.MILLISECONDS.convert(offset, TimeUnit.HOURS)) + " - " + timeFormat.format(c.getLong(c.getColumnIndex("end")) -
                        TimeUnit.MILLISECONDS.convert(offset, TimeUnit.HOURS)) + " " + c.getString(c.getColumnIndex("title")));
                // A non-empty cat overrides the guide's own category.
                programCategory.setText(cat.isEmpty() ? c.getString(c.getColumnIndex("category")) : cat);
                programProgress.setMax((int) (c.getLong(c.getColumnIndex("end")) -
                        c.getLong(c.getColumnIndex("start"))) / 10000);
                // Progress is measured from the current clock plus offset, not from time, in the
                // same 10-second steps as max.
                programProgress.setProgress((int) (System.currentTimeMillis() - c.getLong(c.getColumnIndex("start")) +
                        TimeUnit.MILLISECONDS.convert(offset, TimeUnit.HOURS)) / 10000);
            }
            c.close();
        }
    }

    /**
     * Normalizes name, maps Cyrillic letters to Latin, turns +, - and ! into runs of underscores
     * and single spaces into "_", and keeps other characters, all after an "l_" prefix. "Первый
     * канал" becomes "l_pervyy_kanal". Returns the longest existing drawable name made by dropping
     * trailing "_" segments, or "" if none exists.
     */
    public String toResourceName(Context ctx, String name) {
        String res = "l_", nrm = normalizeName(name);
        for (int i = 0; i < nrm.toCharArray().length; i++)
            switch (nrm.toCharArray()[i]) {
                case 'а':
                    res += "a";
                    break;
                case 'б':
                    res += "b";
                    break;
                case 'в':
                    res += "v";
                    break;
                case 'г':
                    res += "g";
                    break;
                case 'д':
                    res += "d";
                    break;
                case 'и':
                    res += "i";
                    break;
                case 'е':
                    res += "e";
                    break;
                case 'ё':
                    res += "e";
                    break;
                case 'ж':
                    res += "j";
                    break;
                case 'к':
                    res += "k";
                    break;
                case 'з':
                    res += "z";
                    break;
                case 'й':
                    res += "y";
                    break;
                case 'л':
                    res += "l";
                    break;
                case 'м':
                    res += "m";
                    break;
                case 'н':
                    res += "n";
                    break;
                case 'о':
                    res += "o";
                    break;
                case 'п':
                    res += "p";
                    break;
                case 'р':
                    res += "r";
                    break;
                case 'с':
                    res += "s";
                    break;
                case 'т':
                    res += "t";
                    break;
                case 'у':
                    res += "u";
                    break;
                case 'ф':
                    res += "f";
                    break;
                case 'х':
                    res += "x";
                    break;
                case 'ц':
                    res += "c";
                    break;
                case 'ч':
                    res += "c";
                    break;
                case 'ш':
                    res += "s";
                    break;
                case 'щ':
                    res += "c";
                    break;
                case 'ъ':
                    res += "y";
                    break;
                case 'ы':
                    res += "y";
                    break;
                case 'ь':
                    res += "y";
                    break;
                case 'э':
                    res += "e";
                    break;
                case 'ю':
                    res += "y";
                    break;
                case 'я':
                    res += "y";
                    break;
                case '+':
                    res += "___";
                    break;
                case '-':
                    res += "__";
                    break;
                case '!':
                    res += "____";
                    break;
                case ' ':
                    // A space followed by another space adds nothing, so a run of spaces yields
                    // one underscore; normalizeName's trim keeps spaces off the end.
                    res += (nrm.toCharArray()[i + 1] == nrm.toCharArray()[i]) ? "" : "_";
                    break;
                default:
                    res += nrm.toCharArray()[i];
            }

        if (res.contains("/")) {
            if (res.split("/").length >= 0) {
                if (ctx.getResources().getIdentifier(res, "drawable", ctx.getPackageName()) != 0)
                    return res;

                // Drops the last "_" segment each pass: l_pervyy_kanal, then l_pervyy, then l,
                // where it stops. The "l_" prefix guarantees an underscore until then.
                while (ctx.getResources().getIdentifier(res, "drawable", ctx.getPackageName()) == 0 && !res.equals("l"))
                    res = res.substring(0, res.lastIndexOf("_"));

                return ctx
                        .getResources()
                        .getIdentifier(res, "drawable", ctx.getPackageName()) != 0 ? res : "";
            }
        } else {
            if (ctx.getResources().getIdentifier(res, "drawable", ctx.getPackageName()) != 0)
                return res;

            // Same trimming as above: it stops at the first existing drawable or at "l", and the
            // next line returns "" if "l" is missing too.
            while (ctx.getResources().getIdentifier(res, "drawable", ctx.getPackageName()) == 0 && !res.equals("l"))
                res = res.substring(0, res.lastIndexOf("_"));

            return ctx.getResources().getIdentifier(res, "drawable", ctx.getPackageName()) != 0 ? res : "";
        }

        return "";
    }

    public File getProgramFile() {
        // Every decoder writes program.xml in the app's private files directory, replacing any
        // earlier content.
        return new File(getActivity().getFileStreamPath("program.xml").getPath());
    }

    /**
     * program true selects the program download file and false the playlist file.
     */
    public File getDownloadFile(boolean program) {
        return new File(getActivity().getFileStreamPath(program ? "program.download" : "playlist.xml").getPath());
    }

    /**
     * Removes this fragment, then reports RESULT_OK with the request code to the target fragment.
     * Any exception from a missing target is swallowed.
     */
    public void dismissWithResult() {
        getFragmentManager().beginTransaction().remove(this).commit();
        try {
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
        } catch (Exception e) {
            // No target fragment to notify
        }
    }

    public void closeDrawer() {
        // Only hides the activity's banner.
        getMainActivity().setBannerVisible(false);
    }

    /**
     * Removes parenthesized text and offsets like " +2" or " -05:30" that end a word, then
     * lowercases. "Sport (HD) +2" loses "(HD)", then "+2", giving "sport".
     */
    public String normalizeName(String name) {
        if (name.indexOf("(") != -1) name = name.replaceAll("\\(.*?\\)", "").trim();
        if (name.indexOf(" +") != -1 || name.indexOf(" -") != -1)
            name = name.replaceAll("((\\s+(\\+|\\-)[0-9]{1,2})(:[0-9]{2})?)(?=\\s+|$)", "").trim();
        return name.toLowerCase().trim();
    }

    public String capitalize(String s) {
        // Null and empty strings are returned unchanged; otherwise only the first character is
        // uppercased.
        return s != null && !s.isEmpty() ? s.substring(0, 1).toUpperCase() + s.substring(1) : s;
    }

    /**
     * m is a string resource id. The message shows for 3 seconds. Cancelling the earlier timer
     * first keeps its onFinish from hiding the new message early.
     */
    public void showTimedMessage(int m, final TextView t, final LinearLayout l) {
        if (hideTimer != null) {
            hideTimer.cancel();
            l.setVisibility(View.GONE);
            t.setText(null);
        }

        t.setText(m);
        l.setVisibility(View.VISIBLE);

        hideTimer = new CountDownTimer(3000, 1000) {
            public void onTick(long millisUntilFinished) { // Do nothing
            }

            public void onFinish() {
                l.setVisibility(View.GONE);
                t.setText(null);
            }
        }.start();

    }

    /**
     * With text present, the first call only clears it. With the field empty, it toggles
     * visibility and requests focus.
     */
    public void clearOrToggleSearch(EditText e) {
        if (e.length() > 0) e.getText().clear();
        else {
            e.setVisibility(e.isShown() ? View.GONE : View.VISIBLE);
            e.requestFocus();
        }
    }

    /**
     * The cast assumes the host activity is MainActivity; getActivity is null while detached.
     */
    public MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    /**
     * Starts an asynchronous OkHttp request for the settings file named by the R.string.library
     * format and reports a two-row table through callback, so setCallback must run first. Defaults
     * are used on request failure, on JSON errors or when building the request throws. The
     * callback then runs on OkHttp's worker thread, or on the calling thread for the outer catch.
     */
    public void loadSettings(final Context ctx) {
        final Object[][] table = {
                {true, 2, 2, 2, 3},
                {true, 2, 2, 2, 3}
        };
        try {
            OkHttpClient client = new OkHttpClient();
            client
                    .newCall(new Request.Builder()
                            .url(ctx.getResources().getString(R.string.library, "setting.json"))
                            .header("User-Agent", randomUserAgent())
                            .build())
                    .enqueue(new Callback() {
                        @Override
                        public void onFailure(Request request, IOException e) {
                            callback.onSettingsLoaded(table, null);
                        }

                        @Override
                        public void onResponse(Response response) throws IOException {
                            String r = response.body().string();

                            try {
                                if (r == null) {
                                    callback.onSettingsLoaded(table, null);
                                    return;
                                }

                                // The JSON must hold an object keyed by this package name, with a
                                // "data" array and optional "custom" and "time" members. "custom"
                                // is passed on as JSON text.
                                JSONObject j = new JSONObject(r).getJSONObject(ctx.getPackageName());
                                JSONArray a = j.getJSONArray("data");
                                String custom = j.has("custom") ? j.getJSONObject("custom").toString() : null;
                                int k = 0;

                                if (j.has("time"))
                                    updateInterval = j.getInt("time");

                                // Fills rows in order: data[0].activeB goes to row 0 and
                                // data[0].activeF to row 1. Filling stops after two rows, values
                                // past five per row are ignored, and shorter arrays keep the
                                // remaining defaults.
                                for (int i = 0; i < a.length() && k < table.length; i++)
                                    for (int is = 0; is < 2 && k < table.length; is++) {
                                        JSONArray e = a
                                                .getJSONObject(i)
                                                .getJSONArray((is % 2 == 0) ? "activeB" : "activeF");
                                        for (int o = 0; o < e.length() && o < table[k].length; o++)
                                            table[k][o] = e.get(o);
                                        k++;
                                    }

                                callback.onSettingsLoaded(table, custom);
                            } catch (JSONException e) {
                                callback.onSettingsLoaded(table, null);
                            }
                        }
                    });
        } catch (Exception e) {
            callback.onSettingsLoaded(table, null);
        }
    }

    /**
     * Returns -1 on success. Any failure returns message_playlist_cant_read when program is true
     * and message_playlist_connection otherwise. program true writes program.download and false
     * writes playlist.xml.
     */
    public int downloadFile(String link, boolean program) {
        try {
            int count;
            byte data[] = new byte[1024];
            InputStream stream = null;
            HttpURLConnection connection = null;
            FileOutputStream writer = null;

            try {
                connection = (HttpURLConnection) new URL(link).openConnection();
                connection.connect();
                // Follows one redirect by hand, which covers hops the connection will not follow
                // itself, such as between http and https. A second redirect is not followed.
                String redirect = connection.getHeaderField("Location");
                if (redirect != null) {
                    connection.disconnect();
                    connection = (HttpURLConnection) new URL(redirect).openConnection();
                    connection.connect();
                }
                stream = connection.getInputStream();
                writer = new FileOutputStream(program ? getDownloadFile(true) : getDownloadFile(false));

                // Stops as soon as cancelled is set, still returning -1 with a partial file.
                while ((count = stream.read(data, 0, 1024)) != -1 && !cancelled)
                    writer.write(data, 0, count);

                stream.close();
                writer.close();
                connection.disconnect();
            } catch (Throwable e) {
                if (stream != null) stream.close();
                if (writer != null) writer.close();
                connection.disconnect();
                throw e;
            }
        } catch (Exception e) {
            return program ? R.string.message_playlist_cant_read : R.string.message_playlist_connection;
        }
        return -1;
    }

    /**
     * Reads up to five leading bytes and matches them against the xml, z and gz signatures, then
     * hands the file to the matching decoder. Each decoder writes program.xml. Returns -1 on
     * success, message_playlist_unsupported when nothing matches and message_playlist_cant_read on
     * read errors.
     */
    public int detectFileType(File f) {
        int status = -1;
        try {
            byte[]
                    xml = new byte[]{0x3C, 0x3F, 0x78, 0x6D, 0x6C},
                    z = new byte[]{0x50, 0x4B, 0x03, 0x04};
            int[] gz = new int[]{0x1F, 0x8B, 0x08};

            RandomAccessFile r = null;

            try {
                r = new RandomAccessFile(f, "r");

                int limit = 2;
                boolean xmlbool = true, zbool = true, gzbool = true;

                // A matching signature extends the check to its own length
                for (int i = 0; i <= limit; i++) {
                    int m = r.read();
                    // The else pairs with the inner if, so limit changes only while the byte still
                    // matches.
                    if (xmlbool) if (xml[i] != m) xmlbool = false;
                    else limit = 4;
                    if (zbool) if (z[i] != m) zbool = false;
                    else limit = 3;
                    if (gzbool) if (gz[i] != m) gzbool = false;
                    else limit = 2;
                    if (!xmlbool && !zbool && !gzbool && !cancelled) break;
                }

                if (xmlbool) status = copyPlainFile(f);
                if (zbool) status = unzipFile(f);
                if (gzbool) status = decompressGzip(f);

                if (!xmlbool && !zbool && !gzbool) status = R.string.message_playlist_unsupported;
            } catch (Exception e) {
                status = R.string.message_playlist_cant_read;
            } finally {
                if (r != null) r.close();
            }
        } catch (Exception e) {
            status = R.string.message_playlist_cant_read;
        }
        return status;
    }

    /**
     * Reads two hex characters per byte, high nibble first, so "0aff" gives 0x0A and 0xFF.
     */
    private byte[] hexToBytes(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2)
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        return data;
    }

    /**
     * Decrypts hex ciphertext with AES in ECB mode with PKCS5 padding, using a fixed
     * 32-hex-character (16-byte) key. Returns the UTF-8 text, or "" on any failure.
     */
    public String decrypt(String h) {
        try {
            byte[] iv = hexToBytes("77b88e226c4dfee67f3fe75e6cf1d090");
            Cipher i = Cipher.getInstance("AES/ECB/PKCS5Padding");
            SecretKeySpec k = new SecretKeySpec(iv, 0, iv.length, "AES");
            i.init(Cipher.DECRYPT_MODE, k);
            return new String(i.doFinal(hexToBytes(h)), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Hashes the first signing certificate's text with MD5 and compares the hex digest with the
     * decrypted signatureHash. The process is killed on a mismatch, when the app is debuggable, or
     * on any exception.
     */
    public void verifySignature() {
        try {
            String s = getActivity()
                    .getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), PackageManager.GET_SIGNATURES)
                    .signatures[0]
                    .toCharsString();

            MessageDigest digest = MessageDigest.getInstance("MD5");
            // toCharsString yields hex digits only, so the byte count equals s.length().
            digest.update(s.getBytes(), 0, s.length());

            String signature = new BigInteger(1, digest.digest()).toString(16);
            // BigInteger drops leading zeros, so a digest starting with 0x0a prints 31 digits;
            // padding restores 32 before the comparison.
            while (signature.length() < 32)
                signature = "0" + signature;

            if (!decrypt(signatureHash).equals(signature) ||
                    ((getActivity().getApplicationInfo().flags &
                            ApplicationInfo.FLAG_DEBUGGABLE) != 0))
                android.os.Process.killProcess(android.os.Process.myPid());
        } catch (Exception e) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * Gunzips f into program.xml and returns -1. Any IOException returns
     * message_playlist_cant_read instead.
     */
    private int decompressGzip(File f) {
        byte[] buffer = new byte[1024];
        FileOutputStream out = null;
        FileInputStream in = null;
        GZIPInputStream gzip = null;

        try {
            in = new FileInputStream(f);
            gzip = new GZIPInputStream(in);
            out = new FileOutputStream(getProgramFile());

            int last = 0;
            while ((last = gzip.read(buffer)) != -1 && !cancelled)
                out.write(buffer, 0, last);

            in.close();
            out.close();
            gzip.close();

            return -1;
        } catch (IOException e) {
            // Falls through to the error result
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
                if (gzip != null) gzip.close();
            } catch (IOException e) {
                return R.string.message_playlist_cant_read;
            }
        }
        return R.string.message_playlist_cant_read;
    }

    /**
     * Copies f byte for byte into program.xml, returning -1, or message_playlist_cant_read on any
     * exception.
     */
    public int copyPlainFile(File f) {
        byte[] buffer = new byte[1024];
        FileOutputStream out = null;
        FileInputStream in = null;

        try {
            in = new FileInputStream(f);
            out = new FileOutputStream(getProgramFile());

            int last = 0;
            while ((last = in.read(buffer)) != -1 && !cancelled)
                out.write(buffer, 0, last);

            in.close();
            out.close();

            return -1;
        } catch (Exception t) {
            // Falls through to the error result
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (Exception e) {
                return R.string.message_playlist_cant_read;
            }
        }
        return R.string.message_playlist_cant_read;
    }

    /**
     * Writes each non-directory entry to program.xml, reopening and so truncating it each time. An
     * archive with a.xml then b.xml leaves only b.xml's content. cancelled is checked only between
     * entries. An archive with no file entries still returns -1 and leaves program.xml untouched.
     */
    public int unzipFile(File f) {
        byte[] buffer = new byte[1024];
        FileOutputStream out = null;
        FileInputStream in = null;
        ZipInputStream zip = null;
        ZipEntry entry;

        try {
            in = new FileInputStream(f);
            zip = new ZipInputStream(in);

            while ((entry = zip.getNextEntry()) != null && !cancelled) {
                if (!entry.isDirectory()) {
                    out = new FileOutputStream(getProgramFile());
                    int last;

                    while ((last = zip.read(buffer)) != -1) {
                        out.write(buffer, 0, last);
                    }

                    zip.closeEntry();
                    out.close();
                }
            }

            in.close();
            if (out != null) out.close();
            zip.close();
            return -1;
        } catch (Exception e) {
            return R.string.message_playlist_cant_read;
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
                if (zip != null) zip.close();
            } catch (IOException e) {
                return R.string.message_playlist_cant_read;
            }
        }
    }

    /**
     * Receives the two-row settings table and the "custom" JSON text, or null when it is absent or
     * loading failed.
     */
    public interface SettingsCallback {
        void onSettingsLoaded(Object[][] table, String settings);
    }

    /**
     * Builds a desktop Firefox-style string from a random Windows NT version (one of 4), an
     * architecture token (one of 2) and a version from 50 to 59 used for both rv and Firefox. A
     * sample result is "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:55) Gecko/20100101
     * Firefox/55".
     */
    public String randomUserAgent() {
        Random generator = new Random();

        String[] a = new String[]{"WOW64", "Win64; x64"};
        float[] b = new float[]{6.1F, 6.2F, 6.3F, 10F};
        int[] c = new int[]{50, 51, 52, 53, 54, 55, 56, 57, 58, 59};
        int i = c[generator.nextInt(10)];

        return "Mozilla/5.0 (Windows NT " +
                b[generator.nextInt(4)] + "; " +
                a[generator.nextInt(2)] +
                "; rv:" + i +
                ") Gecko/20100101 Firefox/" + i;
    }

}
