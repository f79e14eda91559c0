/*
 * Lists the rows of the udp_manager table with a name filter, and lets the user toggle, delete,
 * delete all or add entries. onCreate opens the database and starts loader 0. Each search-text
 * change stores filterText and restarts the loader, whose UdpCursorLoader runs the LIKE query in
 * the background. onLoadFinished passes the cursor to showResults, which stores it in queryResult
 * and swaps it into the adapter. Row buttons and delete-all write inside a transaction and then
 * reload loader 0, and the view stays disabled while the add panel or editor is open.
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
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * The fragment is its own loader callbacks, click listener, search text watcher and focus
 * listener, so every control and loader 0 report back to this one instance.
 */
public class UdpListFragment extends PlaylistManagerFragment implements LoaderManager.LoaderCallbacks, View.OnClickListener, TextWatcher, View.OnFocusChangeListener {
    private ImageView iconView;
    private TextView titleView;
    private ImageView searchButton;
    private EditText searchField;
    private ListView listView;
    private LinearLayout deleteAllButton;
    private LinearLayout closeButton;
    private ProgressBar progressBar;
    private LinearLayout addButton;
    private LinearLayout addPanel;
    private TextView emptyMessage;
    private TextView cancelButton;
    private String nameLabel, portLabel;
    /**
     * Editor fragment added under the tag umradd; an existing one is fetched from the fragment
     * manager and reused instead of creating another.
     */
    private ItemEditorFragment filePicker = null;
    /**
     * Set by the search button so the next focus gain on the search field shows the soft keyboard;
     * any other focus change clears it.
     */
    private boolean keyboardRequested = false;
    /**
     * Static, so every instance shares the cursor of the last load shown in the list. Delete-all
     * walks it when a filter is set, and onDestroy closes it.
     */
    private static Cursor queryResult;
    private IptvDatabase database = null;
    private UdpCursorAdapter adapter = null;
    /**
     * Search text captured by each new UdpCursorLoader; when empty the pattern is '%%', which
     * matches every row whose namelow is not null.
     */
    private String filterText = "";

    /**
     * The cursor is stored in queryResult before it goes to the adapter, so delete-all walks
     * exactly the rows on screen; the progress bar is then hidden.
     */
    public void showResults(Loader loader, Cursor cursor) {
        adapter.swapCursor(queryResult = cursor);
        animateLoading(listView, progressBar, false);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful result re-enables the view disabled when the editor opened and reloads
        // the list to show the change; any other result code does nothing here.
        if(resultCode == Activity.RESULT_OK) {
            setEnabledRecursive(getView(), true);
            getLoaderManager().restartLoader(0, null, this);
        }
    }

    @Override public void onClick(View view) {
        switch(view.getId()) {
            case R.id.closeButton:
                // Removes this fragment and then closes the drawer that holds it.
                getFragmentManager().beginTransaction()
                        .remove(this)
                        .commit();
                closeDrawer();
                break;
            case R.id.cancelButton:
                setEnabledRecursive(getView(), true);
                addPanel.setVisibility(View.GONE);
                break;
            case R.id.addButton:
                // When hasLessThanTwoRows returns true for udp_manager, the editor opens in frmrgn
                // with this fragment as its target, so its result comes back through
                // onActivityResult; otherwise the inline add panel is shown instead.
                if(hasLessThanTwoRows("udp_manager")) {
                    filePicker = (ItemEditorFragment) getFragmentManager().findFragmentByTag("umradd");
                    if(filePicker == null) filePicker = new ItemEditorFragment();
                    getFragmentManager().beginTransaction()
                            .add(R.id.frmrgn, filePicker, "umradd")
                            .commit();
                    setEnabledRecursive(getView(), false);
                    filePicker.setTargetFragment(UdpListFragment.this, 0);
                    break;
                }

                // Disabling the whole view and then re-enabling only the add panel leaves just its
                // controls usable until cancel.
                setEnabledRecursive(getView(), false);
                setEnabledRecursive(addPanel, true);
                addPanel.setVisibility(View.VISIBLE);
                break;
            case R.id.deleteAllButton:
                // An empty list skips the write entirely.
                if (listView.getCount() != 0) {
                    database.openWritable();
                    database.database.beginTransactionNonExclusive();
                    // With search text set, only the rows of the current result are deleted, one
                    // by one by _id; with no text the whole table is cleared in one statement.
                    if (searchField.length() > 0) {
                        if (queryResult.moveToFirst()) {
                            while (!queryResult.isAfterLast()) {
                                database.execute("DELETE FROM udp_manager WHERE _id = " + queryResult.getInt(queryResult.getColumnIndex("_id")));
                                queryResult.moveToNext();
                            }
                        }
                    } else {
                        database.execute("DELETE FROM udp_manager");
                    }
                    // Marking the transaction successful before endTransaction commits it;
                    // restarting loader 0 then requeries with the same filter.
                    database.database.setTransactionSuccessful(); database.database.endTransaction();
                    getLoaderManager().restartLoader(0, null, this);
                }
                break;
            case R.id.searchButton:
                // Lets the focus change that follows open the soft keyboard.
                keyboardRequested = true;
                clearOrToggleSearch(searchField);
        }
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        verifySignature();
        // Search is switched off while this fragment lives and switched back on in onDestroy.
        setSearchEnabled(false); database = new IptvDatabase(getActivity()); setDatabase(database);
        database.openReadable();
        // initLoader reuses loader 0 if it already exists; results arrive in onLoadFinished.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override public Loader onCreateLoader(int id, Bundle args) {
        // Every restart builds a fresh loader holding the filterText of that moment.
        return new UdpCursorLoader(getActivity(), filterText, database);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.manager_list, container, false);
        iconView = (ImageView) view.findViewById(R.id.titleIcon);
        titleView = (TextView) view.findViewById(R.id.titleText);
        searchButton = (ImageView) view.findViewById(R.id.searchButton);
        searchField = (EditText) view.findViewById(R.id.searchField);
        listView = (ListView) view.findViewById(R.id.playListView);
        addButton = (LinearLayout) view.findViewById(R.id.addButton);
        deleteAllButton = (LinearLayout) view.findViewById(R.id.deleteAllButton);
        closeButton = (LinearLayout) view.findViewById(R.id.closeButton);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        addPanel = (LinearLayout) view.findViewById(R.id.addPanel);
        emptyMessage = (TextView) view.findViewById(R.id.emptyMessage);
        cancelButton = (TextView) view.findViewById(R.id.cancelButton);

        // Each label ends in a space because getView uses it as a prefix before the column value.
        nameLabel = getResources().getString(R.string.labelName) + " "; portLabel = getResources().getString(R.string.labelRtp)+" ";
        iconView.setImageResource(R.drawable.ic_portal);
        titleView.setText(R.string.captionManagerUdpRtp);
        emptyMessage.setText(R.string.msgMRUdpEmpty);

        searchButton.setOnClickListener(this);
        addButton.setOnClickListener(this); deleteAllButton.setOnClickListener(this); cancelButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);

        addButton.setVisibility(View.VISIBLE); deleteAllButton.setVisibility(View.VISIBLE);

        // The progress bar shows until the first cursor arrives. The adapter starts without a
        // cursor and with empty from/to arrays because getView binds every field itself.
        animateLoading(listView, progressBar, true);
        adapter = new UdpCursorAdapter(getActivity(), R.layout.udp_manager_row, null, new String[] {}, new int[] {});
        listView.setAdapter(adapter);
        searchButton.setOnClickListener(this);
        addButton.setOnClickListener(this); deleteAllButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        searchField.setOnFocusChangeListener(this); searchField.addTextChangedListener(this);

        return view;
    }

    @Override public void onDestroy() {
        super.onDestroy();
        // Closes the database opened in onCreate; queryResult is closed next.
        if(database != null) database.close();
        if(queryResult != null) queryResult.close();
        setSearchEnabled(true);
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // The keyboard appears only when focus was gained after a search-button tap; losing focus,
        // or gaining it any other way, hides it and resets the flag.
        if(hasFocus && keyboardRequested) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, 0);
        } else {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
            keyboardRequested = false;
        }
    }

    @Override public void onLoadFinished(Loader loader, Object cursor) {
        showResults(loader, (Cursor) cursor);
    }

    @Override public void onLoaderReset(Loader loader) {
        // Drops the cursor so the adapter stops reading from it.
        adapter.swapCursor(null);
        animateLoading(listView, progressBar, false);
    }

    @Override public void onTextChanged(CharSequence text, int start, int before, int count) {
        // While text is present the button shows a cancel icon, and the search icon otherwise.
        searchButton.setImageResource(text.length() > 0 ? R.drawable.ic_cancel_black : R.drawable.ic_search);
        filterText = text.toString();
        // Every keystroke restarts loader 0, so the list requeries on each character.
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
    @Override public void afterTextChanged(Editable s) { }

    /**
     * Runs the query off the main thread, using the filter and database fixed when it was
     * constructed.
     */
    private static class UdpCursorLoader extends CursorLoader {
        IptvDatabase database;
        String filter;

        public UdpCursorLoader(Context context, String filter, IptvDatabase database) {
            super(context);
            this.filter = filter;
            this.database = database;
        }

        /**
         * The filter is lower-cased to compare against namelow, and the % on both sides makes a
         * substring match; for example, "Sport" becomes '%sport%'. Rows come back sorted by name.
         */
        @Override
        public Cursor loadInBackground() {
            // Single quotes are doubled so the filter stays inside the SQL string literal
            return database.rawQuery("SELECT _id,name,port,date,active FROM udp_manager WHERE namelow LIKE '%" + filter.toLowerCase().replace("'", "''") + "%' ORDER BY name ASC");
        }
    }

    /**
     * Binds each row by hand through a ViewHolder and wires each row's toggle and delete buttons
     * to the cursor last bound.
     */
    private class UdpCursorAdapter extends SimpleCursorAdapter {
        private final class ViewHolder {
            LinearLayout rowLayout;
            TextView nameView, portView, dateView;
            ImageButton toggleButton, deleteButton;
        }
        /**
         * Reads the date column as epoch milliseconds and shows it as day.month.two-digit-year
         * hours:minutes.
         */
        private DateFormat dateFormat = new SimpleDateFormat("dd.MM.yy HH:mm");
        private LayoutInflater inflater;
        private int layoutResId;
        /**
         * Reassigned to the adapter's current cursor on every getView. Click listeners move it to
         * their row when clicked, so they act on whatever cursor was bound most recently.
         */
        private Cursor cursor = null;

        private UdpCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
            super(context, layout, c, from, to, 0);
            this.layoutResId = layout;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        private View.OnClickListener createToggleListener(final int position) {
            return new View.OnClickListener() {
                @Override public void onClick(View view) {
                    // SQLite keeps only the rightmost assignment to a repeated column and
                    // evaluates CASE on the old value. The clicked row flips and every other
                    // active row drops to 0. For example, with A active and B inactive, clicking B
                    // leaves only B active, while clicking A leaves none active.
                    cursor.moveToPosition(position);
                    database.openWritable();
                    database.database.beginTransactionNonExclusive();
                    database.execute("UPDATE udp_manager SET active = '0'," + "active = CASE active WHEN 1 THEN 0 ELSE 1 END WHERE active = 1 OR _id = "
                            + cursor.getInt(cursor.getColumnIndex("_id")));
                    database.database.setTransactionSuccessful(); database.database.endTransaction();
                    // forceLoad reruns the existing loader with its current filter, so the colours
                    // update.
                    getLoaderManager().getLoader(0).forceLoad();
                }
            };
        }

        private View.OnClickListener createDeleteListener(final int position) {
            return new View.OnClickListener() {
                @Override public void onClick(View view) {
                    // Moves to the clicked row first so _id is read from that row.
                    cursor.moveToPosition(position);
                    database.openWritable();
                    database.database.beginTransactionNonExclusive();
                    database.execute("DELETE FROM udp_manager WHERE _id = " + cursor.getInt(cursor.getColumnIndex("_id")));
                    database.database.setTransactionSuccessful(); database.database.endTransaction();
                    getLoaderManager().getLoader(0).forceLoad();
                }
            };
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            cursor = getCursor();
            // The cursor must sit on this row before any column is read below.
            cursor.moveToPosition(position);

            ViewHolder holder;

            // A new row inflates its views once and caches them in a ViewHolder tag, so recycled
            // rows skip the findViewById calls.
            if(convertView == null) {
                convertView = inflater.inflate(layoutResId, parent, false);
                holder = new ViewHolder();
                holder.rowLayout = (LinearLayout) convertView.findViewById(R.id.rowLayout);
                holder.nameView = (TextView) convertView.findViewById(R.id.nameView);
                holder.portView = (TextView) convertView.findViewById(R.id.portView);
                holder.dateView = (TextView) convertView.findViewById(R.id.dateView);
                holder.toggleButton = (ImageButton) convertView.findViewById(R.id.toggleButton);
                holder.deleteButton = (ImageButton) convertView.findViewById(R.id.deleteButton);

                // Remove the row background
                holder.rowLayout.setBackgroundResource(0); holder.toggleButton.setVisibility(View.VISIBLE); convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // position is incremented for the shown number, so row 0 reads "1. " followed by the
            // name label and the name.
            holder.nameView.setText((position += 1) + ". " + nameLabel + cursor.getString(cursor.getColumnIndex("name")));
            holder.portView.setText(portLabel + cursor.getString(cursor.getColumnIndex("port")));
            holder.dateView.setText(dateFormat.format(cursor.getLong(cursor.getColumnIndex("date"))));
            // Green when active, red otherwise
            holder.toggleButton.setColorFilter(cursor.getInt(cursor.getColumnIndex("active")) == 1 ? 0xFF7DCD00 : 0xFFFF4F2E, PorterDuff.Mode.SRC_IN);
            // Subtracting one restores the cursor index, for example 0 for the first row.
            // Listeners are recreated on every bind so a recycled row never keeps another row's
            // position.
            holder.toggleButton.setOnClickListener(createToggleListener(position - 1));
            holder.deleteButton.setOnClickListener(createDeleteListener(position - 1));
            return convertView;
        }
    }
}
