/*
 * Keeps an IPTV player's data in a SQLite database: playlists, channel groups, program-guide
 * sources, UDP proxies, playlist channels, and the guide's channels and programs. Callers open the
 * connection with openReadable() or openWritable(), which set the shared database field that every
 * other method uses. They then insert through the add and bind methods or read through rawQuery().
 * getChannelInfo() joins a channel of the active playlist with the active guide source to find the
 * program airing at a given time and the one after it, and close() releases the last cursors and
 * the connection.
 */
package com.velmeria.iptv;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

public class IptvDatabase extends SQLiteOpenHelper {
    /**
     * Null until openReadable() or openWritable() runs; every query and insert method uses it
     * without checking.
     */
    public SQLiteDatabase database = null;

    /**
     * rawCursor holds the last cursor returned by rawQuery(), and channelCursor the one
     * firstActiveChannelId() keeps; close() closes both.
     */
    private Cursor rawCursor = null;
    private Cursor channelCursor = null;

    public IptvDatabase(Context context) {
        super(context, "iptvplayer.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Every column has a default, so an insert that omits a column gets an empty string or 0
        // instead of NULL. namelow holds a lowercase copy of name, used for matching such as the
        // channel-to-guide join in getChannelInfo().
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS group_manager (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "name TEXT DEFAULT ''," +
                "namelow TEXT DEFAULT ''," +
                "date INTEGER DEFAULT 0)");

        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS playlist_manager (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "name TEXT DEFAULT ''," +
                "namelow TEXT DEFAULT ''," +
                "path TEXT DEFAULT ''," +
                "date INTEGER DEFAULT 0," +
                "active INTEGER DEFAULT 0)");

        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS program_manager (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "name TEXT DEFAULT ''," +
                "namelow TEXT DEFAULT ''," +
                "path TEXT DEFAULT ''," +
                "date INTEGER DEFAULT 0," +
                "active INTEGER DEFAULT 0," +
                "lastupdate INTEGER DEFAULT 0)");

        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS udp_manager (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "name TEXT DEFAULT ''," +
                "namelow TEXT DEFAULT ''," +
                "port TEXT DEFAULT ''," +
                "date INTEGER DEFAULT 0," +
                "active INTEGER DEFAULT 0)");

        // bindChannel() stores groups with a leading dot; shift is an hour offset applied to guide
        // times, and playlistid links to playlist_manager._id.
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS playlist_channels (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "logo TEXT DEFAULT ''," +
                "name TEXT DEFAULT ''," +
                "namelow TEXT DEFAULT ''," +
                "url TEXT DEFAULT ''," +
                "shift INTEGER DEFAULT 0," +
                "favorite INTEGER DEFAULT 0," +
                "groups TEXT DEFAULT ''," +
                "playlistid INTEGER DEFAULT 0)");

        // channelid is the guide's own text id for a channel, paired with programid to link
        // program_programs rows to it.
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS program_channels (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                "logo TEXT DEFAULT ''," +
                "name TEXT DEFAULT ''," +
                "namelow TEXT DEFAULT ''," +
                "programid INTEGER DEFAULT 0," +
                "channelid TEXT DEFAULT '')");

        // getChannelInfo() compares start and end with millisecond times.
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS program_programs (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "title TEXT DEFAULT ''," +
                "desc TEXT DEFAULT ''," +
                "category TEXT DEFAULT ''," +
                "start INTEGER DEFAULT 0," +
                "end INTEGER DEFAULT 0," +
                "programid INTEGER DEFAULT 0," +
                "channelid TEXT DEFAULT '')");

        // The indexes cover columns used in WHERE, JOIN and ORDER BY clauses, such as active,
        // namelow, programid and channelid.
        sqLiteDatabase.execSQL("CREATE INDEX IF NOT EXISTS grm_ind ON group_manager(_id,name,namelow)");
        sqLiteDatabase.execSQL("CREATE INDEX IF NOT EXISTS plm_ind ON playlist_manager(name,namelow,active)");
        sqLiteDatabase.execSQL("CREATE INDEX IF NOT EXISTS prm_ind ON program_manager(name,namelow,active)");
        sqLiteDatabase.execSQL("CREATE INDEX IF NOT EXISTS ch_ind ON playlist_channels(_id,name,namelow,favorite,groups,playlistid)");
        sqLiteDatabase.execSQL("CREATE INDEX IF NOT EXISTS pr_ind ON program_programs(programid,channelid,start,end)");
        sqLiteDatabase.execSQL("CREATE INDEX IF NOT EXISTS prc_ind ON program_channels(programid,name,namelow)");
        sqLiteDatabase.execSQL("CREATE INDEX IF NOT EXISTS udp_ind ON udp_manager(_id,name)");
    }

    /**
     * The schema is version 1 and this does nothing, so raising the version leaves existing tables
     * as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
    }

    /**
     * Any row with active = 1 counts; the cursor is closed on both paths.
     */
    public boolean hasActivePlaylist() {
        Cursor cursor = rawQuery("SELECT _id FROM playlist_manager WHERE active = 1");
        if (cursor.getCount() > 0) {
            cursor.close();
            return true;
        }
        cursor.close();
        return false;
    }

    /**
     * One of these must be called before any query or insert, since they all go through the
     * database field.
     */
    public void openReadable() {
        database = getReadableDatabase();
    }

    public void openWritable() {
        database = getWritableDatabase();
    }

    public void execute(String query) {
        database.execSQL(query);
    }

    // A failed query throws to the caller
    public Cursor rawQuery(String query) {
        // The returned cursor is also kept so close() can release it; the field is not read
        // back, since another thread may have replaced it.
        return rawCursor = database.rawQuery(query, null);
    }

    /**
     * New playlists start inactive, stamped with the current time in milliseconds; namelow uses
     * toLowerCase() in the default locale. Returns the new row id, or -1 when the insert fails.
     */
    public long addPlaylist(String name, String path) {
        ContentValues values = new ContentValues();
        values.clear();
        values.put("name", name);
        values.put("namelow", name.toLowerCase());
        values.put("path", path);
        values.put("date", System.currentTimeMillis());
        values.put("active", 0);
        return database.insert("playlist_manager", null, values);
    }

    /**
     * Works like addPlaylist() without the path and active columns.
     */
    public long addGroup(String name) {
        ContentValues values = new ContentValues();
        values.clear();
        values.put("name", name);
        values.put("namelow", name.toLowerCase());
        values.put("date", System.currentTimeMillis());
        return database.insert("group_manager", null, values);
    }

    /**
     * Guide sources are added inactive like playlists; lastupdate keeps its default of 0.
     */
    public long addProgram(String name, String path) {
        ContentValues values = new ContentValues();
        values.clear();
        values.put("name", name);
        values.put("namelow", name.toLowerCase());
        values.put("path", path);
        values.put("date", System.currentTimeMillis());
        values.put("active", 0);
        return database.insert("program_manager", null, values);
    }

    // Routes udp:// addresses through the active UDP proxy
    public String resolveUrl(String url) {
        if (url.startsWith("udp://")) {
            Cursor cursor = rawQuery("SELECT name,port FROM udp_manager WHERE active = 1");
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    url = "http://"
                            + cursor.getString(cursor.getColumnIndex("name")) + ":"
                            + cursor.getString(cursor.getColumnIndex("port")) + "/udp/" + url;
                    url = url.replace("udp://", "");
                    url = url.replace("@", "");
                }
            }
            cursor.close();
        }
        return url;
    }

    /**
     * Returns the alphabetically first channel id of the active playlist, or 0 when it has none.
     * The cursor stays open in channelCursor until the next call or close(), and rawQuery() also
     * records it in rawCursor.
     */
    private int firstActiveChannelId() {
        String sql = "SELECT ch._id FROM playlist_channels ch "
                + "LEFT JOIN playlist_manager plm ON ch.playlistid = plm._id "
                + "WHERE plm.active = 1 ORDER BY ch.name ASC LIMIT 1";
        if (channelCursor != null) channelCursor.close();
        channelCursor = rawQuery(sql);
        if (channelCursor.getCount() > 0) {
            if (channelCursor.moveToFirst()) {
                return channelCursor.getInt(channelCursor.getColumnIndex("_id"));
            }
        }
        return 0;
    }

    /**
     * With getNext false nothing is queried and an empty ProgramInfo is returned. Otherwise the
     * guide tables are LEFT JOINed, so the channel row comes back even with no matching guide
     * entry; the program chosen is the one whose window holds the requested time shifted by the
     * channel's hour offset.
     */
    public ProgramInfo getChannelInfo(int id, long time, boolean getNext) {
        ProgramInfo info = new ProgramInfo();
        if (getNext) {
            // Example: shift 2 and time T look for a program with start <= T + 7200000 and end >=
            // T + 7200000, and report its start and end minus 7200000, back on the caller's clock.
            String sql = "SELECT ch.logo,ch.name,ch.shift,ch.favorite,pr.title,pr.desc,pr.category,"
                    + "pr.start - ch.shift * 3600000 as start,pr.end - ch.shift * 3600000 as end,prc.programid,prc.channelid "
                    + "FROM playlist_channels ch "
                    + "LEFT JOIN program_manager prm ON prm.active = 1 "
                    + "LEFT JOIN program_channels prc ON prc.programid = prm._id AND prc.namelow = ch.namelow "
                    + "LEFT JOIN program_programs pr ON pr.programid = prc.programid AND pr.channelid = prc.channelid "
                    + "AND pr.start <= "
                    + time
                    + " + ch.shift * 3600000 AND pr.end >= "
                    + time
                    + " + ch.shift * 3600000 "
                    + "LEFT JOIN playlist_manager plm ON ch.playlistid = plm._id "
                    + "WHERE plm.active = 1 AND ch._id = "
                    + id
                    + " LIMIT 1";

            Cursor cursor = rawQuery(sql);
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    info.logo = cursor.getString(cursor.getColumnIndex("logo"));
                    info.name = cursor.getString(cursor.getColumnIndex("name"));
                    info.title = cursor.getString(cursor.getColumnIndex("title"));
                    info.desc = cursor.getString(cursor.getColumnIndex("desc"));
                    info.category = cursor.getString(cursor.getColumnIndex("category"));
                    info.programId = cursor.getInt(cursor.getColumnIndex("programid"));
                    info.channelId = cursor.getString(cursor.getColumnIndex("channelid"));
                    info.id = id;
                    info.start = cursor.getLong(cursor.getColumnIndex("start"));
                    info.end = cursor.getLong(cursor.getColumnIndex("end"));
                    info.shift = cursor.getInt(cursor.getColumnIndex("shift"));
                    info.favorite = cursor.getInt(cursor.getColumnIndex("favorite"));
                }
            } else {
                // Falls back to the first channel of the active playlist
                cursor.close();
                // Runs only when the id matched no row of the active playlist; it repeats the same
                // query for firstActiveChannelId(), which returns 0 for an empty playlist, and
                // then no row matches and info stays unfilled.
                String firstChannelSql = "SELECT ch._id,ch.logo,ch.name,ch.shift,ch.favorite,pr.title,pr.desc,pr.category,"
                        + "pr.start - ch.shift * 3600000 as start,pr.end - ch.shift * 3600000 as end,prc.programid,prc.channelid "
                        + "FROM playlist_channels ch "
                        + "LEFT JOIN program_manager prm ON prm.active = 1 "
                        + "LEFT JOIN program_channels prc ON prc.programid = prm._id AND prc.namelow = ch.namelow "
                        + "LEFT JOIN program_programs pr ON pr.programid = prc.programid AND pr.channelid = prc.channelid "
                        + "AND pr.start <= "
                        + time
                        + " + ch.shift * 3600000 AND pr.end >= "
                        + time
                        + " + ch.shift * 3600000 "
                        + "LEFT JOIN playlist_manager plm ON ch.playlistid = plm._id "
                        + "WHERE plm.active = 1 AND ch._id = "
                        + firstActiveChannelId()
                        + " LIMIT 1";
                cursor = rawQuery(firstChannelSql);
                if (cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        info.logo = cursor.getString(cursor.getColumnIndex("logo"));
                        info.name = cursor.getString(cursor.getColumnIndex("name"));
                        info.title = cursor.getString(cursor.getColumnIndex("title"));
                        info.desc = cursor.getString(cursor.getColumnIndex("desc"));
                        info.category = cursor.getString(cursor.getColumnIndex("category"));
                        info.programId = cursor.getInt(cursor.getColumnIndex("programid"));
                        info.channelId = cursor.getString(cursor.getColumnIndex("channelid"));
                        // Here the id is read from the row, so the caller learns which channel was
                        // substituted.
                        info.id = cursor.getInt(cursor.getColumnIndex("_id"));
                        info.start = cursor.getLong(cursor.getColumnIndex("start"));
                        info.end = cursor.getLong(cursor.getColumnIndex("end"));
                        info.shift = cursor.getInt(cursor.getColumnIndex("shift"));
                        info.favorite = cursor.getInt(cursor.getColumnIndex("favorite"));
                    }
                }
            }

            // Looks up the program that follows the current one
            if (info.programId != 0 && info.end != 0) {
                // Skipped when programId or end is 0. Stored times are compared, so info.end is
                // shifted forward again by the offset: with shift 2, a row qualifies when its
                // start >= info.end + 7200000, that is, at or after the current program's stored
                // end. channelId is escaped as a SQL string literal, while the numbers are
                // concatenated directly.
                String nextProgramSql = "SELECT channelid,title,start - " + info.shift + " * 3600000 as start "
                        + "FROM program_programs WHERE programid = " + info.programId + " AND channelid = "
                        + DatabaseUtils.sqlEscapeString(String.valueOf(info.channelId)) + " "
                        + "AND start >= " + info.end + " + " + info.shift + " * 3600000 LIMIT 1";

                // The previous cursor is closed before reuse; the final close below covers
                // whichever query ran last.
                cursor.close();
                cursor = rawQuery(nextProgramSql);
                if (cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        info.nextTitle = cursor.getString(cursor.getColumnIndex("title"));
                        info.nextStart = cursor.getLong(cursor.getColumnIndex("start"));
                    }
                }
            }

            cursor.close();
        }

        return info;
    }

    /**
     * Binds the values to placeholders 2 to 8 in the order title, desc, category, start, end,
     * programId, channelId, then runs the statement. Placeholder 1 is left unbound, so after
     * clearBindings() it is NULL; the caller owns the statement and can reuse it for each row.
     */
    public void bindProgramProgram(String title, String desc, String category, long start, long end, long programId, String channelId, SQLiteStatement statement) {
        statement.clearBindings();
        statement.bindString(2, title);
        statement.bindString(3, desc);
        statement.bindString(4, category);
        statement.bindLong(5, start);
        statement.bindLong(6, end);
        statement.bindLong(7, programId);
        statement.bindString(8, channelId);
        statement.execute();
    }

    /**
     * Binds placeholders 2 to 6 as logo, name, namelow, programId and channelId; namelow is taken
     * as given, not derived here.
     */
    public void bindProgramChannel(String logo, String name, String namelow, long programId, String channelId, SQLiteStatement statement) {
        statement.clearBindings();
        statement.bindString(2, logo);
        statement.bindString(3, name);
        statement.bindString(4, namelow);
        statement.bindLong(5, programId);
        statement.bindString(6, channelId);
        statement.execute();
    }

    /**
     * Placeholders 6 and 7 are always 0, and groups is stored with a leading dot, so News becomes
     * .News.
     */
    public void bindChannel(String logo, String name, String namelow, String url, String groups, long playlistId, SQLiteStatement statement) {
        statement.clearBindings();
        statement.bindString(2, logo);
        statement.bindString(3, name);
        statement.bindString(4, namelow);
        statement.bindString(5, url);
        statement.bindLong(6, 0);
        statement.bindLong(7, 0);
        statement.bindString(8, "." + groups);
        statement.bindLong(9, playlistId);
        statement.execute();
    }

    @Override
    public synchronized void close() {
        if (rawCursor != null) {
            rawCursor.close();
        }
        if (channelCursor != null) {
            channelCursor.close();
        }
        if (database != null) {
            database.close();
        }
        super.close();
    }
}
