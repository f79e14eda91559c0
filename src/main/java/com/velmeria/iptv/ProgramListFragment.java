/*
 * Shows the program guide sources stored in the program_manager table as a filterable list and
 * lets the user add, rename, toggle, refresh and import them. A ProgramLoader queries the table on
 * a background thread, filtered by the search text, and the resulting cursor reaches
 * ProgramAdapter through the LoaderCallbacks; every change to the data or the filter restarts or
 * force-loads loader 0. Importing runs in ProgramImportTask, which downloads or opens the guide
 * file, clears the source's old rows and hands the XML to ProgramXmlHandler, while the view stays
 * disabled except for the cancel button. The database is opened in onCreate and closed in
 * onDestroy, so it outlives the view.
 */
package com.velmeria.iptv;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

import app.channels.ui.ChannelListFragment;

/**
 * Manage program manager via GUI
 */
public class ProgramListFragment extends PlaylistManagerFragment implements LoaderManager.LoaderCallbacks,View.OnClickListener,TextWatcher,View.OnFocusChangeListener {

    /**
     * Static so that the static ProgramLoader can store the cursor it produced; the update button
     * passes it to DatabaseTask for the filtered case and onDestroy closes it. Each load
     * overwrites it, so it refers to the latest query result.
     */
    private static Cursor programCursor;

    private ImageView iconView;
    private TextView titleView;
    private ImageView searchIcon;
    private EditText searchField;
    private ListView programList;
    private LinearLayout addButton;
    private LinearLayout updateButton;
    private LinearLayout cancelButton;
    private ImageButton statusIcon;
    private TextView statusText;
    private ProgressBar progressBar;
    private LinearLayout addPanel;
    private TextView hintView;
    private TextView closeButton;
    /**
     * Shared by the add button and the rename listener; each looks up an existing fragment under
     * its own tag before creating a new editor.
     */
    private ItemEditorFragment editFragment = null;
    private ChannelListFragment detailFragment = null;
    /**
     * Set only when the search icon is tapped, so onFocusChange opens the soft keyboard for that
     * focus gain and not for focus arriving by other means; it is cleared whenever the keyboard is
     * hidden.
     */
    private boolean keyboardPending = false;
    private IptvDatabase database = null;
    private ProgramAdapter adapter = null;
    /**
     * Non-null while an import runs: the import listener sets it just before execute, and
     * onImportDone and onCancelled reset it. The cancel button uses it to choose between
     * cancelling the import and closing this fragment, and ProgramXmlHandler polls it for
     * cancellation.
     */
    public ProgramImportTask importTask = null;
    /**
     * Read by onCreateLoader only when a loader is created, which is why onTextChanged restarts
     * the loader after changing it.
     */
    private String filterText = "";

    /**
     * Shared by onLoadFinished: it swaps in the new cursor without closing the old one and hides
     * the spinner that onCreateView started.
     */
    public void showCursor(final Loader loader, final Cursor cursor) {

        adapter.swapCursor(cursor);

        animateLoading(programList, progressBar, false);

    }

    /**
     * Called back by the editor fragments, which get this fragment as their target. On RESULT_OK
     * the view that was disabled when the editor opened is re-enabled, and loader 0 is restarted
     * so the added or renamed entry appears; other result codes change nothing here.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if(resultCode == Activity.RESULT_OK) {

            // Enable all touch targets
            setEnabledRecursive(getView(), true);

            // Refresh loader
            getLoaderManager().restartLoader(0, null, ProgramListFragment.this);

        }

    }

    /**
     * Single click handler for the header buttons, dispatched on view id; the per-row buttons use
     * their own listeners built in ProgramAdapter.
     */
    @Override
    public void onClick(View view) {

        switch(view.getId()) {

            case R.id.search_img:

                // Set keyboard input pending
                keyboardPending = true;

                // Clear or focus search
                clearOrToggleSearch(searchField);

                break;

            case R.id.add:

                // The editor opens only while hasLessThanTwoRows reports true for program_manager.
                // Otherwise the add panel with its hint is shown and everything but that panel
                // stays disabled until close_hint is tapped.
                if(hasLessThanTwoRows("program_manager")) {

                    // Check if fragment is already created
                    editFragment = (ItemEditorFragment)getFragmentManager().findFragmentByTag("prmadd");

                    // If launched for first time
                    if(editFragment == null) {

                        // Create editor
                        editFragment = new ItemEditorFragment();

                    }

                    // Fragment transaction
                    getFragmentManager().

                            // Switch fragment
                            beginTransaction().

                            // Add to fragment container
                            add(R.id.frmrgn, editFragment, "prmadd").

                            // Commit transaction
                            commit();

                    // Disable all touch targets
                    setEnabledRecursive(getView(), false);

                    // Reply to this fragment
                    editFragment.setTargetFragment(this, 0);

                } else {

                    // Disable list
                    setEnabledRecursive(getView(), false);

                    // Re-enable add panel
                    setEnabledRecursive(addPanel, true);

                    // Show add panel
                    addPanel.setVisibility(View.VISIBLE);

                }

                break;

            // Nothing happens on an empty list. With search text present the task gets
            // programCursor, the cursor behind the current filtered list, so only the visible
            // entries are refreshed; with no text it works on all entries.
            case R.id.update:

                // If list is not empty
                if(programList.getCount() != 0) {

                    // If search is not empty
                    if(searchField.length() > 0) {

                        // Run database task on the filtered cursor
                        new DatabaseTask(14, progressBar, programCursor).execute(new Void[0]);

                    // If search is empty
                    } else {

                        // Run database task on all entries
                        new DatabaseTask(13, progressBar).execute(new Void[0]);

                    }

                }

                break;

            case R.id.close_hint:

                // Enable layout
                setEnabledRecursive(getView(), true);

                // Hide add panel
                addPanel.setVisibility(View.GONE);

                break;

            // With no import running this removes the fragment and closes the drawer. During an
            // import onPreExecute disables every other view, so this button is the only way out:
            // cancel(true) interrupts the task, startElement in ProgramXmlHandler then sees
            // isCancelled and aborts the parse, and onCancelled restores the UI.
            case R.id.cancel:

                // If program is not importing
                if(importTask == null) {

                    // Remove current fragment
                    getFragmentManager().

                            // Switch fragments
                            beginTransaction().

                            // Remove this fragment
                            remove(ProgramListFragment.this).

                            // Commit transaction
                            commit();

                    // Close drawer
                    closeDrawer();

                // If program is importing
                } else {

                    // Cancel task
                    cancelled = importTask.cancel(true);

                }

                break;

        }

    }

    /**
     * The database is opened before initLoader because ProgramLoader queries it as soon as the
     * loader starts. Search in the host is turned off here and turned back on in onDestroy.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        verifySignature();

        // Set search visibility
        setSearchEnabled(false);

        // Create database
        database = new IptvDatabase(getActivity());

        // Pass database to base fragment
        setDatabase(database);

        // Open database for reading
        database.openReadable();

        // Init loader
        getLoaderManager().initLoader(0, null, ProgramListFragment.this);

    }

    /**
     * Captures the current filterText, so a loader keeps the filter it was created with;
     * restartLoader is how a new filter takes effect.
     */
    @Override
    public Loader onCreateLoader(final int id, final Bundle args) {

        return new ProgramLoader(getActivity(), filterText, database);

    }

    /**
     * Binds the header views, registers this fragment as listener and shows the spinner until the
     * first load completes. The adapter starts with a null cursor and empty from/to arrays because
     * getView binds every column itself.
     */
    @Override
    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle savedInstanceState) {

        // Inflate layout
        View view = layoutInflater.inflate(R.layout.program_list, viewGroup, false);

        // Dereference view objects
        iconView = (ImageView)view.findViewById(R.id.icon);
        titleView = (TextView)view.findViewById(R.id.title);
        searchIcon = (ImageView)view.findViewById(R.id.search_img);
        searchField = (EditText)view.findViewById(R.id.search);
        programList = (ListView)view.findViewById(R.id.program_list);
        addButton = (LinearLayout)view.findViewById(R.id.add);
        updateButton = (LinearLayout)view.findViewById(R.id.update);
        cancelButton = (LinearLayout)view.findViewById(R.id.cancel);
        statusIcon = (ImageButton)view.findViewById(R.id.status_img);
        statusText = (TextView)view.findViewById(R.id.status_text);
        progressBar = (ProgressBar)view.findViewById(R.id.progress_bar);
        addPanel = (LinearLayout)view.findViewById(R.id.panel_add_program);
        hintView = (TextView)view.findViewById(R.id.add_program_hint);
        closeButton = (TextView)view.findViewById(R.id.close_hint);

        // Set program icon
        iconView.setImageResource(R.drawable.ic_live_tv_black_24dp);

        // Set program title
        titleView.setText(R.string.manage_programs);

        // Set add hint text
        hintView.setText(R.string.add_program_hint);

        // Set click listeners
        searchIcon.setOnClickListener(ProgramListFragment.this);
        addButton.setOnClickListener(ProgramListFragment.this);
        updateButton.setOnClickListener(ProgramListFragment.this);
        closeButton.setOnClickListener(ProgramListFragment.this);
        cancelButton.setOnClickListener(ProgramListFragment.this);

        // Show add button
        addButton.setVisibility(View.VISIBLE);

        // Show update button
        updateButton.setVisibility(View.VISIBLE);

        // Show progress spinner
        animateLoading(programList, progressBar, true);

        // Init array adapter
        adapter = new ProgramAdapter(getActivity(), R.layout.program_list_item, null, new String[]{}, new int[]{});

        // Bind adapter to list
        programList.setAdapter(adapter);

        // Set click listener
        searchIcon.setOnClickListener(ProgramListFragment.this);

        // Set click listener
        addButton.setOnClickListener(ProgramListFragment.this);

        // Set click listener
        updateButton.setOnClickListener(ProgramListFragment.this);

        // Set click listener
        cancelButton.setOnClickListener(ProgramListFragment.this);

        // Set focus listener
        searchField.setOnFocusChangeListener(ProgramListFragment.this);

        // Set text modification listener
        searchField.addTextChangedListener(ProgramListFragment.this);

        return view;

    }

    /**
     * Releases what onCreate and the loader acquired, the database connection and the static
     * cursor from the last load, then turns search back on after onCreate turned it off.
     */
    @Override
    public void onDestroy() {

        super.onDestroy();

        // If database
        if(database != null) {

            // Close database writer
            database.close();

        }

        // If cursor
        if(programCursor != null) {

            // Close cursor
            programCursor.close();

        }

        // Set search visibility
        setSearchEnabled(true);

    }

    /**
     * The keyboard is shown only when focus arrives after a search-icon tap. Any other focus
     * change, including a focus gain without keyboardPending, hides it and clears the flag.
     */
    @Override
    public void onFocusChange(final View view, final boolean hasFocus) {

        // Check if focus gained
        if(hasFocus && keyboardPending) {

            // Force show keyboard
            ((InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(view, 0);

        // Check if focus lost
        } else {

            // Force hide keyboard
            ((InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchField.getWindowToken(), 0);

            // Reset keyboard pending flag
            keyboardPending = false;

        }

    }

    @Override
    public void onLoadFinished(final Loader loader, final Object data) {

        // Show cursor
        showCursor(loader, (Cursor)data);

    }

    /**
     * Drops the adapter's reference to a cursor the loader is about to release, so the list never
     * reads a closed cursor.
     */
    @Override
    public void onLoaderReset(final Loader loader) {

        // Hide cursor
        adapter.swapCursor(null);

        // Hide progress spinner
        animateLoading(programList, progressBar, false);

    }

    /**
     * Runs on every edit, so each keystroke restarts loader 0 with the new filter and replaces the
     * result of any load still pending. The icon shows a back arrow while there is text and the
     * search glass when the field is empty.
     */
    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

        // Check if search field has text
        searchIcon.setImageResource(s.length() > 0 ? R.drawable.ic_arrow_back_black_24px : R.drawable.ic_search_black_24dp);

        // Set filter
        filterText = s.toString();

        // Refresh loader
        getLoaderManager().restartLoader(0, null, ProgramListFragment.this);

    }

    @Override
    public void afterTextChanged(final Editable editable) {

    }

    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

    }

    /**
     * Binds each program_manager row by hand in getView rather than through SimpleCursorAdapter's
     * column mapping, and builds per-row click listeners that move the shared cursor field to
     * their row before reading it.
     */
    private class ProgramAdapter extends SimpleCursorAdapter {

        private int layoutRes;
        private LayoutInflater inflater;
        /**
         * Assigned from getCursor on each getView. The item and button listeners read it, so they
         * use whichever cursor was bound last and must move it to their own position first.
         */
        private Cursor cursor = null;
        /**
         * Formats the stored millisecond timestamp in the device's default time zone.
         */
        private DateFormat dateFormat = new SimpleDateFormat("dd.MM.yy HH:mm");

        /**
         * Caches a row's child views on the row itself through setTag, so recycled rows skip
         * findViewById.
         */
        private final class ViewHolder {

            TextView nameView;
            TextView pathView;
            TextView dateView;
            ImageButton activeButton;
            ImageButton statusView;
            ProgressBar progressView;
            ImageButton editButton;
            ImageButton refreshButton;

        }


        /**
         * Moves the cursor to position before any column is read. New rows are inflated and their
         * holder is stored as the tag; recycled rows reuse it. Listeners are rebuilt on every bind
         * because a recycled row may now show another position. The name line joins the one-based
         * position, the name and the channel count: position 0, name News and count 12 give
         * 1.News(12).
         */
        @Override
        public View getView(final int position, View convertView, final ViewGroup viewGroup) {

            // Reference cursor
            cursor = getCursor();

            // Reposition cursor
            cursor.moveToPosition(position);

            // Create view holder
            ViewHolder holder;

            // If view does not exist
            if(convertView == null) {

                // Create view
                convertView = inflater.inflate(layoutRes, viewGroup, false);

                // Initialize viewholder
                holder = new ViewHolder();

                // Dereference views
                holder.nameView = (TextView)convertView.findViewById(R.id.playlist_list_text);
                holder.pathView = (TextView)convertView.findViewById(R.id.program_list_path);
                holder.dateView = (TextView)convertView.findViewById(R.id.program_list_date);
                // The active flag picks the tint: a value of 1 gets one colour and any other value
                // the other.
                holder.activeButton = (ImageButton)convertView.findViewById(R.id.active);
                // The status tint compares now with lastupdate minus the default zone's raw
                // offset; with an offset of 3,600,000 ms, a lastupdate of 10,000,000 is compared
                // as 6,400,000, and a value still in the future selects the first colour.
                holder.statusView = (ImageButton)convertView.findViewById(R.id.activity_img);
                holder.progressView = (ProgressBar)convertView.findViewById(R.id.progress_bar);
                holder.editButton = (ImageButton)convertView.findViewById(R.id.edit);
                holder.refreshButton = (ImageButton)convertView.findViewById(R.id.refresh);

                // Show active button
                holder.activeButton.setVisibility(View.VISIBLE);

                // Show status view
                holder.statusView.setVisibility(View.VISIBLE);

                // Show edit button
                holder.editButton.setVisibility(View.VISIBLE);

                // Set viewholder
                convertView.setTag(holder);

            // If view exists
            } else {

                // Reference viewholder
                holder = (ViewHolder)convertView.getTag();

            }

            // Set text for program name
            holder.nameView.setText(String.valueOf(position + 1) + "." + cursor.getString(cursor.getColumnIndex("name")) + "(" + String.valueOf(cursor.getInt(cursor.getColumnIndex("count"))) + ")");

            // Set text for program path
            holder.pathView.setText(cursor.getString(cursor.getColumnIndex("path")));

            // Set text for program date
            holder.dateView.setText(dateFormat.format(cursor.getLong(cursor.getColumnIndex("date"))));

            // Tint active button
            holder.activeButton.setColorFilter(cursor.getInt(cursor.getColumnIndex("active")) == 1 ? 0xFF7DCD00 : 0xFFFF4F2E, PorterDuff.Mode.SRC_IN);

            // Set import status
            holder.statusView.setColorFilter(System.currentTimeMillis() < cursor.getLong(cursor.getColumnIndex("lastupdate")) - TimeZone.getDefault().getRawOffset() ? 0xFFF6C637 : 0xFFFF4F2E, PorterDuff.Mode.SRC_IN);

            // Set click listener
            holder.activeButton.setOnClickListener(createActiveToggleListener(position));

            // Set click listener
            holder.statusView.setOnClickListener(createImportListener(position));

            // Set click listener
            holder.editButton.setOnClickListener(createRenameListener(position));

            // Set click listener
            holder.refreshButton.setOnClickListener(createUpdateListener(position));

            return convertView;

        }


        /**
         * Flag 0 turns off automatic requery. The constructor also installs the list's item click
         * listener, so programList must already be found, which onCreateView does before creating
         * the adapter.
         */
        private ProgramAdapter(final Context context, final int layout, final Cursor cursor, final String[] from, final int[] to) {

            super(context, layout, cursor, from, to, 0);

            // Set layout resource
            layoutRes = layout;

            // Set layout inflater
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Set item click listener
            programList.setOnItemClickListener(createItemClickListener());

        }

        /**
         * Opens ChannelListFragment for the tapped row's _id in place of the container content. An
         * existing fragment tagged prshow is reused as it is, so it keeps the id it was first
         * created with.
         */
        private AdapterView.OnItemClickListener createItemClickListener() {

            return new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(final AdapterView parent, final View view, final int position, final long id) {

                    // Move cursor to position
                    cursor.moveToPosition(position);

                    // Check if detail fragment is already created
                    detailFragment = (ChannelListFragment)getFragmentManager().findFragmentByTag("prshow");

                    // If detail fragment is not created
                    if(detailFragment == null) {

                        // Create detail fragment
                        detailFragment = ChannelListFragment.newInstance(cursor.getInt(cursor.getColumnIndex("_id")));

                    }

                    // Switch fragments
                    getFragmentManager().

                            // Begin transaction
                            beginTransaction().

                            // Replace with details fragment
                            replace(R.id.frmrgn, detailFragment, "prshow").

                            // Commit transaction
                            commit();

                }

            };

        }

        /**
         * Refreshes a single entry by passing its _id to DatabaseTask.
         */
        private View.OnClickListener createUpdateListener(final int position) {

            return new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    // Move cursor to position
                    cursor.moveToPosition(position);

                    // Run database task for this entry
                    new DatabaseTask(12, cursor.getInt(cursor.getColumnIndex("_id")), progressBar).execute(new Void[0]);

                }

            };

        }

        /**
         * Opens the editor with the row's name and _id under tag prmren. Disabling and targeting
         * go through the fragment tagged prm, the tag under which the import task also looks up
         * this list, so the editor's reply reaches onActivityResult.
         */
        private View.OnClickListener createRenameListener(final int position) {

            return new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    // Move cursor to position
                    cursor.moveToPosition(position);

                    // Check if fragment is already created
                    editFragment = (ItemEditorFragment)getFragmentManager().findFragmentByTag("prmren");

                    // If launched for first time
                    if(editFragment == null) {

                        // Create editor
                        editFragment = ItemEditorFragment.newInstance(cursor.getString(cursor.getColumnIndex("name")), cursor.getInt(cursor.getColumnIndex("_id")));

                    }

                    // Fragment transaction
                    getFragmentManager().beginTransaction().add(R.id.frmrgn, editFragment, "prmren").commit();

                    // Disable all touch targets
                    setEnabledRecursive(getFragmentManager().findFragmentByTag("prm").getView(), false);

                    // Reply to this fragment
                    editFragment.setTargetFragment(getFragmentManager().findFragmentByTag("prm"), 0);

                }

            };

        }

        /**
         * Starts an import for the row. The path is both the source and, through isValidUrl, the
         * switch between downloading and reading a local file. The task is stored in importTask
         * before execute so that the cancel button and the XML handler can reach it.
         */
        private View.OnClickListener createImportListener(final int position) {

            return new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    // Move cursor to position
                    cursor.moveToPosition(position);

                    // Import program files
                    importTask = new ProgramImportTask(cursor.getString(cursor.getColumnIndex("path")), isValidUrl(cursor.getString(cursor.getColumnIndex("path"))), cursor.getInt(cursor.getColumnIndex("_id")));

                    // Execute AsyncTask
                    importTask.execute(new Void[0]);

                }

            };

        }

        /**
         * Updates the rows that are active or have the tapped _id inside a non-exclusive
         * transaction and commits. It then forces loader 0 to reload so the tints follow the new
         * flags.
         */
        private View.OnClickListener createActiveToggleListener(final int position) {

            return new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    // Move cursor to position
                    cursor.moveToPosition(position);

                    // Open database writer
                    database.openWritable();

                    // Begin transaction
                    database.database.beginTransactionNonExclusive();

                    // Toggle this program and deactivate the currently active one
                    database.execute("UPDATE program_manager SET active = '0'," +
                            "active = CASE active WHEN 1 THEN 0 ELSE 1 END" +
                            " WHERE active = 1 OR _id = " + cursor.getInt(cursor.getColumnIndex("_id")));

                    // Close transaction
                    database.database.setTransactionSuccessful();
                    database.database.endTransaction();

                    // Refresh loader
                    getLoaderManager().getLoader(0).forceLoad();

                }

            };

        }

    }

    /**
     * Runs importProgram off the main thread. The pre-execute, post-execute and cancel callbacks
     * run on the main thread and disable, then restore, the UI and the status line.
     */
    public class ProgramImportTask extends AsyncTask {

        private String source;
        private boolean useUrl;
        /**
         * -1 means no error. downloadFile and detectFileType also return -1 on success and a
         * string resource id otherwise, and each later step runs only while result is still -1.
         */
        private int result = -1;
        private long programId;

        /**
         * Created only by the row import listener; a programId of -1 is rejected in importProgram.
         */
        private ProgramImportTask(String source, boolean useUrl, long programId) {

            // Set program path
            this.source = source;

            // Set whether http source
            this.useUrl = useUrl;

            // Set program id
            this.programId = programId;

        }

        protected Void importProgram(final Void ... dummies) {

            // Declared outside the try so that finally can close it when parsing stops early.
            BufferedInputStream inputStream = null;

            // Any exception, including the SAXException thrown on cancel, reaches the catch below
            // after finally has run. If the handler's transaction is still open there, lastupdate
            // is set from the programmes inserted so far and the partial import is committed, so a
            // cancelled import keeps what it parsed.
            try {

                // The finally block closes the stream and, whenever the download file exists,
                // deletes both it and the program file, whether the import succeeded or failed.
                try {

                    // Check source URL for scheme
                    if(useUrl && !source.startsWith("http://") && !source.startsWith("https://")) {

                        // Prepend URL protocol
                        source = "http://" + source;

                    }

                    // If program launched with valid id
                    if(programId != -1) {

                        // If program is a URL
                        if(useUrl) {

                            // Download program file
                            result = downloadFile(source, true);

                        }

                        // If no error was returned
                        if(result == -1) {

                            // Detect program file type
                            result = detectFileType(useUrl ? getDownloadFile(true) : new File(source));

                            // If no error was returned
                            if(result == -1) {

                                // Open database writer
                                database.openWritable();

                                // Clear channels of this program
                                database.execute("DELETE FROM program_channels WHERE programid = " + programId);

                                // Clear programs of this program
                                database.execute("DELETE FROM program_programs WHERE programid = " + programId);

                                // Update program date to current time
                                database.execute("UPDATE program_manager SET date = " + System.currentTimeMillis() + " WHERE _id = " + programId);

                                // Create reader
                                inputStream = new BufferedInputStream(new FileInputStream(new File(getProgramFile().getPath())));

                                // Create reader
                                InputSource inputSource = new InputSource(new InputStreamReader(inputStream, "UTF-8"));

                                // Set reader encoding
                                inputSource.setEncoding("UTF-8");

                                // Create SAX Parser
                                SAXParserFactory parserFactory = SAXParserFactory.newInstance();

                                // Create XML parser
                                SAXParser saxParser = parserFactory.newSAXParser();

                                // Create XML handler
                                ProgramXmlHandler xmlHandler = new ProgramXmlHandler(programId,
                                        (ProgramListFragment)getActivity().getFragmentManager().findFragmentByTag("prm"),
                                        database);

                                // Begin to parse
                                saxParser.parse(inputSource, xmlHandler);

                            }

                        }

                    // If program launched with invalid id
                    } else {

                        // Invalid ID error
                        result = R.string.error_invalid_id;

                    }

                } finally {

                    // Close reader
                    if(inputStream != null) {

                        // Stop download stream
                        inputStream.close();

                    }

                    // If download file exists
                    if(getDownloadFile(true).exists()) {

                        // Delete download file
                        getDownloadFile(true).delete();

                        // Delete program file
                        getProgramFile().delete();

                    }

                }

            // Catch any exception
            } catch(Exception e) {

                // Set error status
                result = R.string.error_loading_file;

                // If transaction is open
                if(database.database.inTransaction()) {

                    // Update programs date to last update time
                    database.execute("UPDATE program_manager SET lastupdate = " +
                            "(SELECT MAX(end) FROM program_programs WHERE" +
                            " programid = " + programId + ")" +
                            " WHERE _id = " + programId);

                    // Close transaction
                    database.database.setTransactionSuccessful();
                    database.database.endTransaction();

                }

            }

            return null;

        }

        /**
         * Main-thread end of a finished import. It clears importTask so the cancel button closes
         * the fragment again, reloads loader 0 to show the new counts and dates, and undoes what
         * onPreExecute changed.
         */
        protected void onImportDone(Void dummy) {

            super.onPostExecute(dummy);

            // Reset import AsyncTask instance
            importTask = null;

            // Refresh loader, on the main thread
            getLoaderManager().getLoader(0).forceLoad();

            // Re-enable all touch targets
            setEnabledRecursive(getView(), true);

            // Set status visual
            statusIcon.setImageResource(R.drawable.ic_sync_black_24px);

            // Set status text
            statusText.setText(R.string.sync_playlists);

            // Hide progress bar
            progressBar.setVisibility(View.GONE);

        }

        /**
         * Only delegates, casting the raw params to Void[] for importProgram.
         */
        @Override
        protected Object doInBackground(Object[] params) {

            return importProgram((Void[])params);

        }

        /**
         * Runs instead of onPostExecute after a cancel, so it repeats the same cleanup; resetting
         * importTask here returns the cancel button to closing the fragment.
         */
        @Override
        protected void onCancelled() {

            super.onCancelled();

            // Unset AsyncTask instance
            importTask = null;

            // Refresh loader, on the main thread
            getLoaderManager().getLoader(0).forceLoad();

            // Re-enable all touch targets
            setEnabledRecursive(getView(), true);

            // Set status visual
            statusIcon.setImageResource(R.drawable.ic_sync_black_24px);

            // Set status text
            statusText.setText(R.string.sync_playlists);

            // Hide progress bar
            progressBar.setVisibility(View.GONE);

        }

        @Override
        protected void onPostExecute(final Object dummy) {

            onImportDone((Void)dummy);

        }

        /**
         * Disables the whole view but leaves the cancel button enabled, and switches the status to
         * syncing with a visible progress bar; onImportDone or onCancelled undo all of it.
         */
        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            // Reset cancel flag
            cancelled = false;

            // Disable all touch targets
            setEnabledRecursive(getView(), false);

            // Enable cancel button
            cancelButton.setEnabled(true);

            // Set status visual
            statusIcon.setImageResource(R.drawable.ic_arrow_back_black_24px);

            // Set status text
            statusText.setText(R.string.syncing_playlist);

            // Show progress bar
            progressBar.setAlpha(1.0f);

            // Show progress bar
            progressBar.setVisibility(View.VISIBLE);

        }

    }

    /**
     * Static, so it holds no fragment reference. It gets the filter and database through the
     * constructor and hands its cursor back both as the return value and through the static
     * programCursor field.
     */
    private static class ProgramLoader extends CursorLoader {

        IptvDatabase database;
        String filter;

        public ProgramLoader(Context context, final String filter, final IptvDatabase database) {
            super(context);
            this.filter = filter;
            this.database = database;
        }

        /**
         * Lists each source with the number of its channels. The LEFT JOIN keeps sources without
         * channels at count 0, GROUP BY folds the joined channel rows per source, and rows are
         * ordered by name. The filter is lowercased to match namelow, and single quotes are
         * doubled for the SQL literal, so Kid's TV becomes kid''s tv inside LIKE '%...%'. An empty
         * filter gives '%%', which matches every non-null name.
         */
        @Override
        public Cursor loadInBackground() {

            // Assign cursor to instance variable
            programCursor = database.rawQuery("SELECT prm._id,prm.name,prm.path,prm.date,prm.active,prm.lastupdate,COUNT(prc._id) as count FROM program_manager prm" +
                    " LEFT JOIN program_channels prc ON 1 AND prc.programid = prm._id" +
                    " WHERE prm.namelow LIKE '%" + filter.toLowerCase().replace("'", "''") + "%'" +
                    " GROUP BY prm._id" +
                    " ORDER BY prm.name ASC");

            return programCursor;

        }
    }

}
