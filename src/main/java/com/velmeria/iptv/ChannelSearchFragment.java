/*
 * Lists the favorite channels of the active playlist whose lowercase name contains the typed text,
 * loading them off the main thread through a CursorLoader with id 0. onCreate opens the database
 * and starts the loader. Each text change stores the input in query and restarts the loader, and
 * onCreateLoader reads that field, so the latest text drives the next load. Each delivered cursor
 * goes both to the adapter and to the static searchResults, which the search button hands to
 * DatabaseTask and onDestroy closes. Each row shows program info through bindProgramInfo and has a
 * button that clears the channel's favorite flag and reloads.
 */
package com.velmeria.iptv;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

// Search favorite channels by name
public class ChannelSearchFragment extends PlaylistManagerFragment implements LoaderManager.LoaderCallbacks, View.OnClickListener, TextWatcher, View.OnFocusChangeListener {

    /**
     * Static and shared by every instance of this fragment. It holds the cursor of the last
     * search delivered to the list.
     */
    private static Cursor searchResults;
    private LinearLayout searchButton, closeButton;
    private ProgressBar progressBar;
    private EditText searchInput;
    private ListView listView;
    private ImageView logoView, clearButton;
    private TextView titleView;
    /**
     * Set to true only by a head_clear click. onFocusChange shows the keyboard only while it is
     * set, and clears it whenever it hides the keyboard.
     */
    private boolean keyboardRequested = false;
    private IptvDatabase database = null;
    private ChannelAdapter adapter = null;
    /**
     * Starts empty, so the first load runs LIKE '%%' and matches every favorite channel of the
     * active playlist.
     */
    private String query = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fpl_general, container, false);
        logoView = (ImageView) view.findViewById(R.id.head_logo);
        titleView = (TextView) view.findViewById(R.id.head_header);
        clearButton = (ImageView) view.findViewById(R.id.head_clear);
        searchInput = (EditText) view.findViewById(R.id.head_input);
        listView = (ListView) view.findViewById(R.id.list_channels);
        searchButton = (LinearLayout) view.findViewById(R.id.foot_search);
        closeButton = (LinearLayout) view.findViewById(R.id.foot_close);
        progressBar = (ProgressBar) view.findViewById(R.id.search_progress);
        searchButton.setVisibility(View.VISIBLE);
        logoView.setImageResource(R.drawable.icon_action_navclose);
        titleView.setText(R.string.main_drawer_searchtv_title);
        animateLoading(listView, progressBar, true);
        // The adapter starts with no cursor and no column mappings, because getView binds each row
        // itself.
        adapter = new ChannelAdapter(getActivity(), R.layout.fli_general, null, new String[0], new int[0]);
        listView.setAdapter(adapter);
        clearButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        searchInput.setOnFocusChangeListener(this);
        searchInput.addTextChangedListener(this);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        verifySignature();
        setSearchEnabled(false); // Disable app search inside a search
        // Assigns the field and passes the same instance to the base class in one step.
        setDatabase(database = new IptvDatabase(getActivity()));
        // The database is opened before initLoader, because the loader's background query reads
        // it.
        database.openReadable();
        // Refresh listview on background query
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Clear search input or show keyboard
            case R.id.head_clear:
                keyboardRequested = true;
                clearOrToggleSearch(searchInput);
                break;
            // Back to previous fragment
            case R.id.foot_close:
                // Removes only this fragment and leaves the rest of the back stack as it is.
                getFragmentManager().beginTransaction().remove(this).commit();
                closeDrawer();
                break;
            // Run database task on found channels or on all of them
            case R.id.foot_search:
                // Does nothing while the list is empty. With text typed, the shown rows
                // (searchResults) go to task 6. With an empty input, task 5 runs without a cursor.
                if (listView.getCount() != 0) {
                    if (searchInput.length() > 0) {
                        new DatabaseTask(6, progressBar, searchResults).execute();
                    } else {
                        new DatabaseTask(5, progressBar).execute();
                    }
                }
                break;
        }
    }

    // Query favorite channels whose name matches the input
    private static class ChannelSearchLoader extends CursorLoader {

        /**
         * Both values are fixed when the loader is built. A restartLoader call builds a new
         * loader, so each load uses the text present at that moment.
         */
        String query;
        IptvDatabase database;

        public ChannelSearchLoader(Context context, String input, IptvDatabase db) {
            super(context);
            query = input;
            database = db;
        }

        @Override
        public Cursor loadInBackground() {
            // The input is lowercased to match namelow, and single quotes are doubled, so Bob's
            // becomes LIKE '%bob''s%'. The playlist join only matches when ch.favorite = 1. For
            // other channels plm is null, so plm.active = 1 is false and the row is dropped.
            String currentQuery = "SELECT ch._id,ch.logo,ch.name,ch.namelow,ch.shift,prm._id as programid,plm.name as playlistname FROM playlist_channels ch LEFT JOIN program_manager prm ON prm.active = 1 LEFT JOIN playlist_manager plm ON ch.favorite = 1 AND ch.playlistid = plm._id WHERE plm.active = 1 AND ch.namelow LIKE '%" + query.toLowerCase().replace("'", "''") + "%' ORDER BY ch.name ASC";
            return database.rawQuery(currentQuery);
        }
    
    }


    // Update cursor adapter and make progress indicator hidden
    public void showResults(Loader loader, Cursor cursor) {
        // Kept so foot_search and onDestroy reach the rows shown, never a cancelled load's cursor.
        adapter.swapCursor(searchResults = cursor);
        // The false call pairs with the true call in onCreateView. Later restarts from
        // onTextChanged do not switch it back to true.
        animateLoading(listView, progressBar, false);
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // Built on each init or restart, taking the current value of the query field.
        return new ChannelSearchLoader(getActivity(), query, database);
    }

    @Override
    public void onLoadFinished(Loader loader, Object obj) {
        // The callbacks are the raw LoaderCallbacks type, so the result arrives as Object and is
        // cast here.
        showResults(loader, (Cursor) obj);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Detaches the adapter from the cursor the loader is dropping.
        adapter.swapCursor(null);
        animateLoading(listView, progressBar, false);
    }

    // Enable clear button and query database on input text change
    @Override
    public void onTextChanged(CharSequence input, int start, int before, int count) {
        // Non-empty input shows the clear icon, and empty input shows the search icon again.
        clearButton.setImageResource(input.length() > 0 ? R.drawable.icon_action_navclear : R.drawable.icon_nav_search);
        // The text is stored before the restart, because onCreateLoader reads this field.
        query = input.toString();
        // Performed on background
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override public void beforeTextChanged(CharSequence sequence, int start, int before, int changed){}
    @Override public void afterTextChanged(Editable s){}

    // Show or hide keyboard
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard opens only when focus is gained after a head_clear click. Any other focus
        // change hides it and resets the request.
        if (hasFocus && keyboardRequested) {
            imm.showSoftInput(view, 0);
        } else {
            imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
            keyboardRequested = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (database != null) {
            database.close();
        }

        // searchResults is static, so this closes the last cursor delivered to any instance.
        if (searchResults != null) {
            searchResults.close();
        }

        setSearchEnabled(true);
    }


    // Display favorite channels with option of removing them from favorites
    private class ChannelAdapter extends SimpleCursorAdapter {

        private int layoutId;
        private LayoutInflater inflater;
        /**
         * Refreshed from getCursor on every getView. The unfavorite listeners use it at click
         * time.
         */
        private Cursor cursor = null;

        private final class ChannelViewHolder {

            LinearLayout rowLayout;
            FrameLayout frameLayout;
            TextView nameText, timeText, programText, durationText;
            ImageView logoView;
            ImageButton favoriteButton;
            ProgressBar progressBar;

        }

        @Override
        public View getView(final int position, View rowView, ViewGroup parent) {
            final ChannelViewHolder holder;
            // The shared cursor must be moved to this row before any column is read.
            cursor = getCursor();
            cursor.moveToPosition(position);
            // A row is built only when no recycled view is supplied. Its fixed setup runs once,
            // and the holder is kept in the tag so recycled rows skip the lookups.
            if (rowView == null) {
                rowView = inflater.inflate(layoutId, parent, false);
                holder = new ChannelViewHolder();
                holder.rowLayout = (LinearLayout) rowView.findViewById(R.id.layout_selectable);
                holder.frameLayout = (FrameLayout) rowView.findViewById(R.id.frame_right);
                holder.nameText = (TextView) rowView.findViewById(R.id.text_line1);
                holder.logoView = (ImageView) rowView.findViewById(R.id.image_action);
                holder.timeText = (TextView) rowView.findViewById(R.id.text_item);
                holder.programText = (TextView) rowView.findViewById(R.id.text_line2);
                holder.durationText = (TextView) rowView.findViewById(R.id.text_duration);
                holder.favoriteButton = (ImageButton) rowView.findViewById(R.id.button_favorite);
                holder.progressBar = (ProgressBar) rowView.findViewById(R.id.search_progress);
                holder.rowLayout.setBackgroundResource(0);
                holder.frameLayout.setVisibility(View.VISIBLE);
                holder.favoriteButton.setVisibility(View.VISIBLE);
                holder.favoriteButton.setImageResource(R.drawable.icon_action_navclose);
                rowView.setTag(holder);
            } else {
                holder = (ChannelViewHolder) rowView.getTag();
            }
            // The fourteenth argument is position + 1, a one-based row number (position 0 passes
            // 1). The last argument passes the current wall-clock time in milliseconds.
            bindProgramInfo(getActivity(), cursor.getString(cursor.getColumnIndex("logo")), cursor.getString(cursor.getColumnIndex("name")), cursor.getString(cursor.getColumnIndex("namelow")),
                            cursor.getString(cursor.getColumnIndex("playlistname")), holder.nameText, holder.logoView, holder.timeText, holder.programText, holder.durationText, holder.progressBar,
                            cursor.getInt(cursor.getColumnIndex("programid")), cursor.getInt(cursor.getColumnIndex("shift")), position + 1, System.currentTimeMillis());
            // A new listener is attached on every bind, because a recycled row may now show a
            // different position.
            holder.favoriteButton.setOnClickListener(createUnfavoriteListener(position));
            return rowView;
        }

        // Remove channel from favorites when delete button is clicked
        private View.OnClickListener createUnfavoriteListener(final int position) {
            return new View.OnClickListener() {
                public void onClick(View view) {
                    // The cursor is shared by all rows, so it is moved back to this row's position
                    // before its _id is read.
                    cursor.moveToPosition(position);
                    // The database is switched to writable before the UPDATE.
                    // setTransactionSuccessful comes before endTransaction so the change is
                    // committed.
                    database.openWritable();
                    database.database.beginTransactionNonExclusive();
                    database.execute("UPDATE playlist_channels SET favorite = 0 WHERE _id = '" + cursor.getInt(cursor.getColumnIndex("_id")) + "'");
                    database.database.setTransactionSuccessful();
                    database.database.endTransaction();
                    // Reruns loader 0 with the current text. The channel now has favorite = 0, so
                    // the search query leaves it out.
                    getLoaderManager().getLoader(0).forceLoad();
                }
            };
        }

        /**
         * The context supplies the inflater that getView uses for new rows.
         */
        private ChannelAdapter(Context context, int layout, Cursor cursor, String[] columns, int[] columnIds) {
            super(context, layout, cursor, columns, columnIds, 0);
            layoutId = layout;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

    }

}
