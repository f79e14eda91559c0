/*
 * Adds or renames playlist channels, groups, playlists, program sources and UDP entries through
 * one IptvDatabase, and the fragment's tag chooses which of these it does. onCreate opens the
 * database and compiles an insert statement when channels will be added. onCreateView sets the
 * labels and the fields that show for the tag. The confirm branch of onClick either writes the
 * edit directly or starts PlaylistLoadTask or ProgramLoadTask for the two import tags. Each task
 * disables the view while it runs and keeps an error string id, with -1 meaning no error. onStart
 * and onStop record whether the fragment is visible, so a finished import dismisses the fragment
 * only while it can be seen.
 */
package com.velmeria.iptv;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.channels.ui.FilePickerFragment;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class ItemEditorFragment extends PlaylistManagerFragment implements View.OnClickListener {

    private ImageView iconView;
    private TextView titleView;
    private TextView subtitleView;
    private EditText nameEdit;
    private TextView urlLabel;
    private EditText urlEdit;
    private ImageButton browseButton;
    private LinearLayout urlLayout;
    private LinearLayout messageLayout;
    private TextView messageView;
    private TextView cancelButton;
    private TextView confirmButton;
    private ProgressBar progressBar;
    /**
     * Name passed in the arguments. It pre-fills the name field for the rename tags, and "prren"
     * also uses it in its WHERE clause to find the rows to rename.
     */
    private String itemName;
    /**
     * Id passed in the arguments. It is the row id in the rename UPDATEs, the playlist id that
     * "chadd" gives the new channel, and the programid that "prren" matches.
     */
    private int itemId;
    private FilePickerFragment filePicker = null;
    /**
     * Compiled in onCreate only for "plmadd" and "chadd" and null for every other tag, so
     * bindChannel is called only under those two tags.
     */
    private SQLiteStatement insertChannelStatement;
    /**
     * resumed is false between onStop and onStart for the import tags. pendingRefresh records that
     * an import finished while the fragment was stopped, so onStart can dismiss it later.
     */
    private boolean resumed = true, pendingRefresh = false;
    private IptvDatabase database = null;
    private PlaylistLoadTask playlistLoadTask = null;
    public ProgramLoadTask programLoadTask = null;

    /**
     * Stores the name and id that onCreate reads back. The tag the fragment is later added with
     * decides its mode, and onCreate calls getTag().equals, so the fragment has to be added with a
     * non-null tag.
     */
    public static ItemEditorFragment newInstance(String name, int id) {
        ItemEditorFragment fragment = new ItemEditorFragment();
        Bundle args = new Bundle();
        args.putString("name", name);
        args.putInt("id", id);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Creates the playlist row, gets the file by download or from a local path, parses it as M3U
     * and inserts every channel inside one transaction. It deletes the playlist row again on error
     * and undoes its own inserts on cancel.
     */
    private class PlaylistLoadTask extends AsyncTask<Void, Integer, Void> {

        private String playlistName;
        private String playlistUrl;
        /**
         * Stays -1 while no step has failed. Any other value is a string resource id that
         * onPostExecute shows.
         */
        private int errorCode = -1;
        private boolean remote;

        /**
         * Every setter turns null into "", so a getter never returns null. An entry whose url is
         * still "" is dropped by flushEntry.
         */
        private class ChannelEntry {

            private String logo = "";
            private String name = "";
            private String group = "";
            private String url = "";

            public String getLogo() {
                return logo;
            }

            public String getName() {
                return name;
            }

            public String getGroup() {
                return group;
            }

            public String getUrl() {
                return url;
            }

            public void setLogo(String logo) {
                this.logo = logo != null ? logo : "";
            }

            public void setName(String name) {
                this.name = name != null ? name : "";
            }

            public void setGroup(String group) {
                this.group = group != null ? group : "";
            }

            public void setUrl(String url) {
                this.url = url != null ? url : "";
            }
        }

        /**
         * Reads the file line by line. An #EXTINF line starts an entry, an #EXTGRP line sets its
         * group, and the next plain line sets its URL. The entry is stored when the next #EXTINF
         * line comes or when input ends.
         */
        private class M3uParser {

            /**
             * commentTag "#" is tested only after the info and group tags have been tested, so the
             * #EXTINF and #EXTGRP lines are not dropped as comments.
             */
            private final String headerTag = "#EXTM3U", infoTag = "#EXTINF:", groupTag = "#EXTGRP:", commentTag = "#", emptyValue = "", channelNameKey = "channel_name", groupTitleKey = "group-title";
            private ChannelEntry currentEntry;
            private List<ChannelEntry> entries;
            /**
             * Keyed by lowercased group name. It is the same map doInBackground filled from
             * group_manager, so groups that already exist keep their ids.
             */
            private Map<String, GroupRef> groups;
            private boolean hasGroupTable;
            /**
             * Used only to build the logo when the cleaned channel name comes out empty. The
             * entry's name itself is not replaced.
             */
            private String defaultChannelName = getResources().getString(R.string.unknown);

            /**
             * Stores the entry only when it has a URL. An #EXTINF line with no URL line after it
             * is dropped. Resetting currentEntry makes URL lines that stray before the next
             * #EXTINF line get ignored.
             */
            private void flushEntry() {
                if (currentEntry != null) {
                    if (!currentEntry.getUrl().isEmpty()) {
                        entries.add(currentEntry);
                    }
                    currentEntry = null;
                }
            }

            // Parse the attribute string (everything after #EXTINF:) and return a key-value map
            private Map<String, String> parseAttributes(String infLine) {
                Map<String, String> attrs = new HashMap<>();
                // Both null and "" give an empty map. This also keeps the charAt(0) below from
                // running on an empty string.
                if (infLine == null || infLine.equals(emptyValue)) return attrs;

                StringBuffer sb = new StringBuffer();
                String line = infLine;

                // Optionally strip leading numeric duration (e.g. "-1" or "0")
                char first = line.charAt(0);
                // sb collects the sign, digits and dots up to the first comma or whitespace, and
                // replaceFirst then cuts that prefix out. For "-1,News", sb is "-1" and line
                // becomes ",News", and state 0 below turns that into channel_name "News".
                if (first == '-' || Character.isDigit(first)) {
                    sb.append(first);
                    for (int i = 1; i < line.length(); i++) {
                        char c = line.charAt(i);
                        if (c == ',' || Character.isWhitespace(c)) break;
                        if (Character.isDigit(c) || c == '.') sb.append(c);
                    }
                    line = trimOrNull(line.replaceFirst(sb.toString(), emptyValue));
                    clearBuffer(sb);
                }

                // States: 0 = between attributes, 1 = reading key, 2 = after '=', 3 = reading value
                String key = emptyValue;
                int state = 0;
                // Set only when the first non-blank character after '=' is a double quote.
                boolean quoted = false;
                int i = 0;

                while (i < line.length()) {
                    char c = line.charAt(i++);
                    if (state == 0) {
                        if (!Character.isWhitespace(c)) {
                            // A comma seen between attributes starts the display name. Everything
                            // after it, trimmed, becomes channel_name and the loop ends. For
                            // example, `tvg-id="a" group-title="News",CNN` gives channel_name
                            // "CNN".
                            if (c == ',') {
                                attrs.put(channelNameKey, trimOrNull(line.substring(i)));
                                i = line.length();
                            } else {
                                sb.append(c);
                                state = 1;
                            }
                        }
                    } else if (state == 1) {
                        // key was reset to "" after the previous attribute, so the new key is just
                        // the collected text, trimmed. Its first character was already added to sb
                        // in state 0.
                        if (c == '=') {
                            key = trimOrNull(key + sb.toString());
                            clearBuffer(sb);
                            state = 2;
                        } else {
                            sb.append(c);
                        }
                    } else if (state == 2) {
                        // Blanks between '=' and the value are skipped. The first non-blank
                        // character either opens a quote or becomes the first character of an
                        // unquoted value.
                        if (!Character.isWhitespace(c)) {
                            if (c == '"') {
                                quoted = true;
                            } else {
                                sb.append(c);
                            }
                            state = 3;
                        }
                    } else if (quoted) {
                        // c is the value's first character, or its closing quote when the value is empty
                        int end = line.indexOf("\"", i - 1);
                        if (end == -1) end = line.length();
                        sb.append(line.substring(i - 1, end));
                        attrs.put(key, trimOrNull(sb.toString()));
                        i = end + 1;
                        clearBuffer(sb);
                        key = emptyValue;
                        state = 0;
                        quoted = false;
                    } else if (Character.isWhitespace(c)) {
                        if (sb.length() > 0) {
                            attrs.put(key, trimOrNull(sb.toString()));
                            clearBuffer(sb);
                        }
                        key = emptyValue;
                        state = 0;
                    } else {
                        sb.append(c);
                    }
                }

                // Saves an unquoted value that runs to the end of the line. A key followed by "="
                // and nothing else is never stored.
                if (!key.equals(emptyValue) && sb.length() > 0) {
                    attrs.put(key, trimOrNull(sb.toString()));
                    clearBuffer(sb);
                }

                return attrs;
            }

            /**
             * Builds an entry from an #EXTINF line. The logo comes from the cleaned name and the
             * name is the raw text after the comma. Without a channel_name, both the logo and the
             * name stay "".
             */
            private ChannelEntry parseEntryLine(String infLine) {
                Map<String, String> attrs = parseAttributes(infLine);
                ChannelEntry entry = new ChannelEntry();
                if (attrs.get(channelNameKey) != null) {
                    // Removes a blank-separated +/- number and any parenthesised text. For
                    // example, "News +1 (HD)" becomes "News". If nothing is left, the default name
                    // is used for the logo lookup.
                    String cleanName = attrs.get(channelNameKey).replaceAll("\\s+(\\+|\\-){1}\\d+|\\([^)]*\\)", "").trim();
                    if (cleanName.isEmpty()) cleanName = defaultChannelName;
                    entry.setLogo(toResourceName(getActivity(), cleanName));
                }
                entry.setName(attrs.get(channelNameKey));
                return entry;
            }

            private void clearBuffer(StringBuffer sb) {
                sb.delete(0, sb.length());
            }

            private String trimOrNull(String s) {
                return s == null ? null : s.trim();
            }

            public Map<String, GroupRef> getGroups() {
                return groups;
            }

            public List<ChannelEntry> parse(InputStream stream) {
                BufferedReader reader = null;
                try {
                    reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
                    char bom = '\uFEFF';
                    // Marks the reader and reads one character. When that character is not the
                    // UTF-8 byte order mark, reset puts it back so the first line stays whole.
                    reader.mark(4);
                    if (reader.read() != bom) reader.reset();

                    String line;
                    while (true) {
                        line = trimOrNull(reader.readLine());
                        // Checking isCancelled of the enclosing task stops reading early. Entries
                        // read so far are still flushed in finally, and doInBackground then
                        // deletes them along with the playlist.
                        if (line == null || isCancelled()) break;

                        if (line.startsWith(infoTag)) {
                            flushEntry();
                            String info = line.replaceFirst(infoTag, "");
                            currentEntry = parseEntryLine(trimOrNull(info));
                        } else if (line.startsWith(groupTag)) {
                            String groupName = trimOrNull(line.replaceFirst(groupTag, ""));
                            if (currentEntry != null && groupName != null) {
                                if ((hasGroupTable || groups.size() < 2)) {
                                    hasGroupTable = hasLessThanTwoRows("group_manager");
                                    // Names are compared in lowercase, so "News" and "NEWS" share
                                    // one group. A new group is inserted right away and marked
                                    // created, so that a cancelled import can delete it again.
                                    if (!groups.containsKey(groupName.toLowerCase()) && !groupName.equals(emptyValue)) {
                                        groups.put(groupName.toLowerCase(), new GroupRef(database.addGroup(groupName), true));
                                    }
                                    // The group is stored as the id followed by a dot. For
                                    // example, group id 7 gives "7.". An empty group name gives
                                    // "".
                                    String groupKey = groups.containsKey(groupName.toLowerCase()) && !groupName.equals(emptyValue)
                                            ? String.valueOf(groups.get(groupName.toLowerCase()).groupId) + "." : emptyValue;
                                    currentEntry.setGroup(groupKey);
                                }
                            }
                        } else if (!line.startsWith(headerTag) && !line.startsWith(commentTag) && !line.equals(emptyValue)) {
                            if (currentEntry != null) {
                                currentEntry.setUrl(trimOrNull(line));
                            }
                        }
                    }
                } catch (Exception ignore) {
                    // A read error drops what was read; the caller reports the empty entry list
                    currentEntry = null;
                    entries.clear();
                } finally {
                    try {
                        if (stream != null) stream.close();
                        // Runs after the stream is closed, because it only needs currentEntry.
                        // After an exception currentEntry is already null, so nothing is added.
                        flushEntry();
                        if (reader != null) reader.close();
                    } catch (Exception ignore) {
                    }
                }
                return entries;
            }

            /**
             * Keeps a reference to the caller's groups map, not a copy, so groups created while
             * parsing are also visible to doInBackground through getGroups.
             */
            private M3uParser(Map<String, GroupRef> groups) {
                this.currentEntry = null;
                this.groups = groups;
                this.entries = new LinkedList<>();
                this.hasGroupTable = hasLessThanTwoRows("group_manager");
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            long playlistId = -1;
            BufferedInputStream bufferedStream = null;
            M3uParser parser;
            List<ChannelEntry> entries = null;
            Map<String, GroupRef> groups = null;
            int cursorIndex;
            Cursor cursor = null;

            try {
                if (remote && (!playlistUrl.startsWith("http://") && !playlistUrl.startsWith("https://"))) {
                    playlistUrl = "http://" + playlistUrl;
                }
                database.openWritable();
                // The playlist row comes first so that its id can be stored with every channel. If
                // the id is -1, nothing else runs and error_playlist_write is reported.
                playlistId = database.addPlaylist(playlistName, playlistUrl);
                if (playlistId != -1) {
                    // A result of -1 from downloadFile lets parsing go on. Any other value is kept
                    // as the error and skips the rest.
                    if (remote) errorCode = downloadFile(playlistUrl, false);
                    if (errorCode == -1) {
                        File playlistFile = new File(remote ? getDownloadFile(false).getPath() : playlistUrl);
                        bufferedStream = new BufferedInputStream(new FileInputStream(playlistFile));
                        groups = new HashMap<>();
                        // Existing groups are loaded with created set to false. The parser then
                        // reuses their ids and the cancel cleanup never deletes them. The loop
                        // stops under the same two-group condition the parser uses.
                        boolean hasGroupTable = hasLessThanTwoRows("group_manager");
                        database.openReadable();
                        cursor = database.rawQuery("SELECT _id,namelow FROM group_manager");
                        if (cursor.moveToFirst()) {
                            while (!cursor.isAfterLast() && (hasGroupTable || groups.size() < 2)) {
                                cursorIndex = cursor.getColumnIndex("namelow");
                                groups.put(cursor.getString(cursorIndex), new GroupRef(cursor.getLong(cursor.getColumnIndex("_id")), false));
                                cursor.moveToNext();
                            }
                        }
                        // The cursor is closed before switching to the writable connection that
                        // the transaction runs on.
                        cursor.close();
                        database.openWritable();
                        database.database.beginTransactionNonExclusive();
                        parser = new M3uParser(groups);
                        entries = parser.parse(bufferedStream);
                        // An empty result reports nosync. No channels are bound, and finally
                        // deletes the playlist row.
                        if (entries.size() == 0) errorCode = R.string.nosync;
                        for (int i = 0; i < entries.size(); i++) {
                            // Uses the insert statement compiled in onCreate, which exists for
                            // "plmadd". The name is passed through capitalize and normalizeName
                            // before it is stored.
                            database.bindChannel(entries.get(i).getLogo(), capitalize(entries.get(i).getName()),
                                    normalizeName(entries.get(i).getName()), entries.get(i).getUrl(),
                                    entries.get(i).getGroup(), playlistId, insertChannelStatement);
                        }
                        // On cancel, the playlist row, its channels and only the groups this
                        // import created are deleted inside the same transaction. Committing
                        // afterwards leaves the tables as they were before the import.
                        if (isCancelled()) {
                            database.execute("DELETE FROM playlist_manager WHERE _id = " + playlistId);
                            database.execute("DELETE FROM playlist_channels WHERE playlistid = " + playlistId);
                            groups = parser.getGroups();
                            for (Map.Entry<String, GroupRef> group : groups.entrySet()) {
                                if (group.getValue().created)
                                    database.execute("DELETE FROM group_manager WHERE _id = " + group.getValue().groupId);
                            }
                        }
                        // Also runs after a cancel, so that the deletions above are committed
                        // together with the inserts they undo.
                        database.database.setTransactionSuccessful();
                        database.database.endTransaction();
                    }
                } else {
                    errorCode = R.string.error_playlist_write;
                }
            } catch (Exception e) {
                errorCode = R.string.error_cleanup;
                // Rolls back the channels and groups of a failed import
                if (database.database.inTransaction()) database.database.endTransaction();
            } finally {
                try {
                    // Done outside the transaction, so the playlist row is removed even after a
                    // rollback.
                    if (errorCode != -1 && playlistId != -1)
                        database.execute("DELETE FROM playlist_manager WHERE _id = " + playlistId);
                    if (bufferedStream != null) bufferedStream.close();
                    // The temporary download file is deleted in every outcome, including local
                    // imports when a leftover file is there.
                    if (getDownloadFile(false).exists()) {
                        getDownloadFile(false).delete();
                    }
                    if (groups != null) groups.clear();
                    if (entries != null) entries.clear();
                } catch (Exception e) {
                    errorCode = R.string.error_cleanup;
                }
            }
            return null;
        }

        /**
         * Disables the whole form but keeps Cancel usable, so a running import can still be
         * stopped.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setEnabledRecursive(getView(), false);
            cancelButton.setEnabled(true);
            progressBar.setVisibility(View.VISIBLE);
        }

        /**
         * AsyncTask calls this instead of onPostExecute once the task is cancelled, so the
         * cancelled form closes here.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            dismissWithResult();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Cleared first so a later Cancel click does not test a finished task.
            playlistLoadTask = null;
            progressBar.setVisibility(View.GONE);
            setEnabledRecursive(getView(), true);
            if (errorCode != -1) {
                showTimedMessage(errorCode, messageView, messageLayout);
            } else {
                // When the fragment is stopped, the dismissal is deferred and onStart performs it.
                if (resumed) {
                    dismissWithResult();
                } else {
                    pendingRefresh = true;
                }
            }
        }

        private PlaylistLoadTask(String name, String url, boolean isRemote) {
            this.playlistName = name;
            this.playlistUrl = url;
            this.remote = isRemote;
        }
    }

    /**
     * Creates the program row, gets the file by download or from a local path, checks its type and
     * parses it with ProgramXmlHandler. All program rows are removed if any step fails.
     */
    public class ProgramLoadTask extends AsyncTask<Void, Integer, Void> {

        private String name;
        private String url;
        /**
         * Stays -1 until addProgram succeeds. The cleanup steps use it to find the rows to delete.
         */
        private long programId = -1;
        private int errorCode = -1;
        private boolean remote;

        @Override
        protected Void doInBackground(Void... params) {
            BufferedInputStream inputStream = null;
            try {
                try {
                    if (remote && (!url.startsWith("http://") && !url.startsWith("https://"))) {
                        url = "http://" + url;
                    }
                    database.openWritable();
                    programId = database.addProgram(name, url);
                    if (programId != -1) {
                        if (remote) errorCode = downloadFile(url, true);
                        if (errorCode == -1) {
                            // detectFileType returns -1 when the file can be used, and any other
                            // value becomes the error. Parsing then reads getProgramFile and not
                            // the input path.
                            int fileError = detectFileType(remote ? getDownloadFile(true) : new File(url));
                            errorCode = fileError;
                            if (fileError == -1) {
                                inputStream = new BufferedInputStream(new FileInputStream(new File(getProgramFile().getPath())));
                                InputSource inputSource = new InputSource(new InputStreamReader(inputStream, "UTF-8"));
                                inputSource.setEncoding("UTF-8");
                                // The handler gets the fragment found under the tag "prmadd",
                                // which is this fragment in that mode, together with programId so
                                // it can link the rows it writes.
                                SAXParserFactory.newInstance().newSAXParser().parse(inputSource,
                                        new ProgramXmlHandler(programId, (ItemEditorFragment) getActivity().getFragmentManager().findFragmentByTag("prmadd"), database));
                            }
                        }
                    } else {
                        errorCode = R.string.error_playlist_write;
                    }
                } finally {
                    // This finally runs before the outer catch. It removes the program row when an
                    // error code is set, and removes the program file only when the downloaded
                    // file exists.
                    if (errorCode != -1 && programId != -1)
                        database.execute("DELETE FROM program_manager WHERE _id = " + programId);
                    if (inputStream != null) inputStream.close();
                    if (getDownloadFile(true).exists()) {
                        getDownloadFile(true).delete();
                        getProgramFile().delete();
                    }
                }
            } catch (Exception e) {
                // Any exception, including one thrown in the finally block, removes the program
                // together with its channel rows and program rows.
                errorCode = R.string.error_activity;
                database.execute("DELETE FROM program_manager WHERE _id = " + programId);
                database.execute("DELETE FROM program_channels WHERE programid = " + programId);
                database.execute("DELETE FROM program_programs WHERE programid = " + programId);
                // The deletes above run inside any transaction the handler left open. Marking it
                // successful and ending it commits those deletes together with the handler's
                // writes.
                if (database.database.inTransaction()) {
                    database.database.setTransactionSuccessful();
                    database.database.endTransaction();
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Clears the flag that onClick sets when Cancel stops a running task, so that a new
            // import starts out not cancelled.
            cancelled = false;
            setEnabledRecursive(getView(), false);
            cancelButton.setEnabled(true);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            dismissWithResult();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            programLoadTask = null;
            setEnabledRecursive(getView(), true);
            progressBar.setVisibility(View.GONE);
            if (errorCode != -1) {
                showTimedMessage(errorCode, messageView, messageLayout);
            } else {
                if (resumed) {
                    dismissWithResult();
                } else {
                    pendingRefresh = true;
                }
            }
        }

        private ProgramLoadTask(String name, String url, boolean isRemote) {
            this.name = name;
            this.url = url;
            this.remote = isRemote;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            setEnabledRecursive(getView(), true);
            if (data != null) urlEdit.setText(data.getStringExtra("path"));
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // cancel(true) is sent to whichever task exists. If one of them is now cancelled, only the
        // cancelled flag is set, and the task's onCancelled closes the form. With no task running,
        // the form closes right away.
        if (id == R.id.cancel) {
            if (playlistLoadTask != null) playlistLoadTask.cancel(true);
            if (programLoadTask != null) programLoadTask.cancel(true);
            if ((playlistLoadTask != null && playlistLoadTask.isCancelled()) ||
                    (programLoadTask != null && programLoadTask.isCancelled())) {
                this.cancelled = true;
                return;
            }
            dismissWithResult();
            // "cren" also closes the drawer and turns search back on, because onCreate turned it
            // off.
            if (getTag().equals("cren")) {
                closeDrawer();
                setSearchEnabled(true);
            }
        } else if (id == R.id.confirm) {
            // Single quotes are doubled because these strings are joined into SQL literals. For
            // example, O'Neil becomes O''Neil.
            String nameText = nameEdit.getText().toString().trim().replace("'", "''");
            String url = urlEdit.getText().toString().trim().replace("'", "''");
            // Values bound as parameters or used as paths take the text as typed
            String typedName = nameEdit.getText().toString().trim(), typedUrl = urlEdit.getText().toString().trim();
            // Every tag is tested with a separate if, and the tag never changes, so exactly one
            // branch can act.
            if (getTag().equals("cren")) {
                if (nameText.isEmpty()) {
                    showTimedMessage(R.string.error_empty_channel_name, messageView, messageLayout);
                } else {
                    database.openWritable();
                    database.execute("UPDATE playlist_channels SET logo = '" + toResourceName(getActivity(), nameText) +
                            "',name = '" + nameText + "',namelow = '" + normalizeName(nameText) + "' WHERE _id = " + itemId);
                    dismissWithResult();
                    closeDrawer();
                    setSearchEnabled(true);
                }
            }
            if (getTag().equals("grmadd")) {
                if (nameText.isEmpty()) {
                    showTimedMessage(R.string.error_empty_channel_name, messageView, messageLayout);
                } else {
                    database.openReadable();
                    // Checks for duplicates by namelow in lowercase, so adding "NEWS" is refused
                    // when "News" exists.
                    Cursor existing = database.rawQuery("SELECT name FROM group_manager WHERE namelow = '" + nameText.toLowerCase() + "' LIMIT 1");
                    int count = existing.getCount();
                    existing.close();
                    if (count == 0) {
                        database.openWritable();
                        // The row stores the name, its lowercase form and the current time in
                        // milliseconds.
                        database.execute("INSERT INTO group_manager VALUES(?,'" + nameText + "','" + nameText.toLowerCase() + "','" + System.currentTimeMillis() + "')");
                        dismissWithResult();
                    } else {
                        showTimedMessage(R.string.error_group_exists, messageView, messageLayout);
                    }
                }
            }
            if (getTag().equals("grmren")) {
                if (nameText.isEmpty()) {
                    showTimedMessage(R.string.error_empty_channel_name, messageView, messageLayout);
                } else {
                    database.openReadable();
                    // Compares the exact name, so changing only the case, for example "News" to
                    // "news", passes the check.
                    Cursor existing = database.rawQuery("SELECT name FROM group_manager WHERE name = '" + nameText + "' LIMIT 1");
                    int count = existing.getCount();
                    existing.close();
                    if (count == 0) {
                        database.openWritable();
                        database.execute("UPDATE group_manager SET name = '" + nameText + "',namelow = '" + nameText.toLowerCase() + "',date = '" + System.currentTimeMillis() + "' WHERE _id = " + itemId);
                        dismissWithResult();
                    } else {
                        showTimedMessage(R.string.error_group_exists, messageView, messageLayout);
                    }
                }
            }
            if (getTag().equals("plmadd")) {
                // With no name given, the last "/" segment of the URL is used. For example,
                // "/sdcard/tv/list.m3u" gives "list.m3u". The source counts as remote when
                // isValidUrl accepts the text.
                if (typedName.isEmpty()) {
                    String[] parts = typedUrl.split("\\/");
                    typedName = parts[parts.length - 1];
                }
                if (!typedUrl.isEmpty()) {
                    playlistLoadTask = new PlaylistLoadTask(typedName, typedUrl, isValidUrl(typedUrl));
                    playlistLoadTask.execute();
                } else {
                    showTimedMessage(R.string.error_no_playlist_selected, messageView, messageLayout);
                }
            }
            if (getTag().equals("plmren")) {
                if (nameText.isEmpty()) {
                    showTimedMessage(R.string.error_empty_channel_name, messageView, messageLayout);
                } else {
                    database.openWritable();
                    database.execute("UPDATE playlist_manager SET name = '" + nameText + "',namelow = '" + nameText.toLowerCase() + "',date = '" + System.currentTimeMillis() + "' WHERE _id = " + itemId);
                    dismissWithResult();
                }
            }
            if (getTag().equals("chadd")) {
                if (nameText.isEmpty()) {
                    showTimedMessage(R.string.error_empty_channel_name, messageView, messageLayout);
                } else if (url.isEmpty()) {
                    showTimedMessage(R.string.error_empty_channel_url, messageView, messageLayout);
                } else if (!isValidUrl(url)) {
                    showTimedMessage(R.string.error_invalid_channel_url, messageView, messageLayout);
                } else {
                    database.openWritable();
                    database.bindChannel(
                            toResourceName(getActivity(), typedName),
                            typedName,
                            normalizeName(typedName),
                            typedUrl.contains("://") ? typedUrl : "http://" + typedUrl,
                            "", itemId, insertChannelStatement);
                    dismissWithResult();
                }
            }
            if (getTag().equals("chren")) {
                if (nameText.isEmpty()) {
                    showTimedMessage(R.string.error_empty_channel_name, messageView, messageLayout);
                } else {
                    database.openWritable();
                    database.execute("UPDATE playlist_channels SET logo = '" + toResourceName(getActivity(), nameText) +
                            "',name = '" + nameText + "',namelow = '" + normalizeName(nameText) + "' WHERE _id = " + itemId);
                    dismissWithResult();
                }
            }
            if (getTag().equals("prmadd")) {
                if (typedName.isEmpty()) {
                    String[] parts = typedUrl.split("\\/");
                    typedName = parts[parts.length - 1];
                }
                if (!typedUrl.isEmpty()) {
                    programLoadTask = new ProgramLoadTask(typedName, typedUrl, isValidUrl(typedUrl));
                    programLoadTask.execute();
                } else {
                    showTimedMessage(R.string.error_empty_program_url, messageView, messageLayout);
                }
            }
            if (getTag().equals("prmren")) {
                if (nameText.isEmpty()) {
                    showTimedMessage(R.string.error_empty_channel_name, messageView, messageLayout);
                } else {
                    database.openWritable();
                    database.execute("UPDATE program_manager SET name = '" + nameText + "',namelow = '" + nameText.toLowerCase() + "',date = '" + System.currentTimeMillis() + "' WHERE _id = " + itemId);
                    dismissWithResult();
                }
            }
            if (getTag().equals("prren")) {
                if (nameText.isEmpty()) {
                    showTimedMessage(R.string.error_empty_channel_name, messageView, messageLayout);
                } else {
                    database.openReadable();
                    // Checks for the new name only among channels of the same program, which
                    // itemId identifies.
                    Cursor existing = database.rawQuery("SELECT name FROM program_channels WHERE name = '" + nameText + "' AND programid = " + itemId + " LIMIT 1");
                    int count = existing.getCount();
                    existing.close();
                    if (count == 0) {
                        database.openWritable();
                        // Rows are matched by the old name itemName and not by row id. So every
                        // channel with that name in the program is renamed and gets a new logo.
                        database.database.execSQL("UPDATE program_channels SET logo = ?,name = ?,namelow = ? WHERE name = ? AND programid = ?",
                                new Object[]{toResourceName(getActivity(), typedName), typedName, normalizeName(typedName), itemName, itemId});
                        dismissWithResult();
                    } else {
                        showTimedMessage(R.string.error_channel_exists, messageView, messageLayout);
                    }
                }
            }
            if (getTag().equals("umradd")) {
                if (nameText.isEmpty()) {
                    showTimedMessage(R.string.error_empty_udp_name, messageView, messageLayout);
                } else if (url.isEmpty()) {
                    showTimedMessage(R.string.error_empty_udp_url, messageView, messageLayout);
                } else {
                    database.openWritable();
                    // The last column is always inserted as '0'.
                    database.execute("INSERT INTO udp_manager VALUES(?,'" + nameText + "','" + nameText.toLowerCase() + "','" + url + "','" + System.currentTimeMillis() + "','0')");
                    dismissWithResult();
                }
            }
        } else if (id == R.id.browse) {
            // Reuses a picker that is already attached under the tag for this mode. Otherwise it
            // creates one that accepts .m3u/.m3u8 for "plmadd" and .xml/.zip/.gz otherwise. The
            // browse button shows only under "plmadd" and "prmadd".
            filePicker = (FilePickerFragment) getFragmentManager().findFragmentByTag(
                    getTag().equals("plmadd") ? "plmdlg" : "prmdlg");
            if (filePicker == null) {
                filePicker = FilePickerFragment.newInstance(getTag().equals("plmadd") ? ".*\\.m3u|.*\\.m3u8" : ".*\\.xml|.*\\.zip|.*\\.gz");
            }
            getFragmentManager().beginTransaction().add(R.id.frmrgn, filePicker,
                    getTag().equals("plmadd") ? "plmdlg" : "prmdlg").commit();
            setEnabledRecursive(getView(), false);
            // Setting this fragment as the target sends the picker's result to onActivityResult.
            // The form stays disabled until that result arrives.
            filePicker.setTargetFragment(this, 0);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        verifySignature();
        if (getTag().equals("cren")) {
            setSearchEnabled(false);
        }
        // Without arguments, itemName stays null and itemId stays 0.
        if (getArguments() != null) {
            itemName = getArguments().getString("name");
            itemId = getArguments().getInt("id");
        }
        // This database stays open for the fragment's lifetime and is closed in onDestroy. Both
        // tasks and every confirm branch use it.
        database = new IptvDatabase(getActivity());
        setDatabase(database);
        database.openReadable();
        if (getTag().equals("plmadd") || getTag().equals("chadd")) {
            // The statement is compiled once on this fragment's connection, with nine parameters,
            // and bindChannel reuses it for every channel.
            insertChannelStatement = database.database.compileStatement("INSERT INTO playlist_channels VALUES(?,?,?,?,?,?,?,?,?)");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_item_manager, container, false);
        iconView = (ImageView) view.findViewById(R.id.icon);
        titleView = (TextView) view.findViewById(R.id.title);
        subtitleView = (TextView) view.findViewById(R.id.subtitle);
        nameEdit = (EditText) view.findViewById(R.id.name);
        urlLabel = (TextView) view.findViewById(R.id.urllabel);
        urlEdit = (EditText) view.findViewById(R.id.url);
        browseButton = (ImageButton) view.findViewById(R.id.browse);
        urlLayout = (LinearLayout) view.findViewById(R.id.url_layout);
        messageLayout = (LinearLayout) view.findViewById(R.id.message_layout);
        messageView = (TextView) view.findViewById(R.id.message);
        cancelButton = (TextView) view.findViewById(R.id.cancel);
        confirmButton = (TextView) view.findViewById(R.id.confirm);
        progressBar = (ProgressBar) view.findViewById(R.id.progress);

        // A tag not listed here keeps the layout's defaults. The URL row is shown only for the
        // four add modes that take an address.
        switch (getTag()) {
            case "plmadd":
                iconView.setImageResource(R.drawable.ic_playlist_add);
                titleView.setText(R.string.title_add_playlist);
                subtitleView.setText(R.string.subtitle_add_playlist);
                urlLabel.setText(R.string.label_playlists_urls);
                confirmButton.setText(R.string.action_add);
                urlLayout.setVisibility(View.VISIBLE);
                break;
            case "plmren":
                iconView.setImageResource(R.drawable.ic_edit);
                titleView.setText(R.string.title_rename_channel);
                nameEdit.setText(itemName);
                subtitleView.setText(R.string.subtitle_rename_channel);
                confirmButton.setText(R.string.action_rename);
                break;
            case "cren":
                iconView.setImageResource(R.drawable.ic_edit);
                titleView.setText(R.string.title_rename_channel);
                nameEdit.setText(itemName);
                subtitleView.setText(R.string.subtitle_rename_channel);
                confirmButton.setText(R.string.action_rename);
                break;
            case "chadd":
                iconView.setImageResource(R.drawable.ic_playlist_add);
                titleView.setText(R.string.title_add_channel);
                subtitleView.setText(R.string.subtitle_add_playlist);
                urlLabel.setText(R.string.label_channels_urls);
                confirmButton.setText(R.string.action_add);
                browseButton.setVisibility(View.GONE);
                urlLayout.setVisibility(View.VISIBLE);
                break;
            case "chren":
                iconView.setImageResource(R.drawable.ic_edit);
                titleView.setText(R.string.title_rename_channel);
                nameEdit.setText(itemName);
                subtitleView.setText(R.string.subtitle_rename_channel);
                confirmButton.setText(R.string.action_rename);
                break;
            case "grmadd":
                iconView.setImageResource(R.drawable.ic_create_group);
                titleView.setText(R.string.title_create_group);
                subtitleView.setText(R.string.subtitle_add_playlist);
                confirmButton.setText(R.string.action_add);
                break;
            case "grmren":
                iconView.setImageResource(R.drawable.ic_edit);
                titleView.setText(R.string.title_rename_channel);
                nameEdit.setText(itemName);
                subtitleView.setText(R.string.subtitle_rename_channel);
                confirmButton.setText(R.string.action_rename);
                break;
            case "prmadd":
                iconView.setImageResource(R.drawable.ic_program_add);
                titleView.setText(R.string.title_add_program);
                subtitleView.setText(R.string.subtitle_add_playlist);
                urlLabel.setText(R.string.label_playlists_urls);
                confirmButton.setText(R.string.action_add);
                urlLayout.setVisibility(View.VISIBLE);
                break;
            case "prmren":
                iconView.setImageResource(R.drawable.ic_edit);
                titleView.setText(R.string.title_rename_channel);
                nameEdit.setText(itemName);
                subtitleView.setText(R.string.subtitle_rename_channel);
                confirmButton.setText(R.string.action_rename);
                break;
            case "prren":
                iconView.setImageResource(R.drawable.ic_edit);
                titleView.setText(R.string.title_rename_channel);
                nameEdit.setText(itemName);
                subtitleView.setText(R.string.subtitle_rename_channel);
                confirmButton.setText(R.string.action_rename);
                break;
            case "umradd":
                iconView.setImageResource(R.drawable.ic_add_new_udp);
                titleView.setText(R.string.title_add_udp);
                subtitleView.setText(R.string.subtitle_add_udp);
                urlLabel.setText(R.string.label_address_udp);
                confirmButton.setText(R.string.action_add);
                browseButton.setVisibility(View.GONE);
                urlLayout.setVisibility(View.VISIBLE);
                break;
        }
        browseButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (database != null) database.close();
    }

    @Override
    public void onStart() {
        // Only the import tags track visibility. If an import finished while the fragment was
        // stopped, the dismissal it put off happens here.
        super.onStart();
        if (getTag().equals("plmadd") || getTag().equals("prmadd")) {
            resumed = true;
            if (pendingRefresh) dismissWithResult();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (getTag().equals("plmadd") || getTag().equals("prmadd")) {
            resumed = false;
        }
    }

    // Group id known for a group name; created marks groups added during this import
    private class GroupRef {

        /**
         * Written into a channel's group field as this number followed by a dot.
         */
        long groupId;
        /**
         * True only for groups that the parser inserted with addGroup. Those are the only groups a
         * cancelled import deletes.
         */
        boolean created;

        private GroupRef(long groupId, boolean created) {
            this.groupId = groupId;
            this.created = created;
        }
    }
}
