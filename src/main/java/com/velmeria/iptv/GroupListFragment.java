/*
 * Lists the groups whose lowercase name contains the typed text, each with its channel count in
 * the active playlist and its creation date. They load through CursorLoader 0, which restarts on
 * every text change and again when an editor dialog returns RESULT_OK. Adding opens an
 * ItemEditorFragment tagged "grmadd" when hasLessThanTwoRows allows it; otherwise a rename panel
 * is shown until its cancel text is tapped. Rows offer rename (editor tagged "grmren"), delete
 * through DatabaseTask 0, and a tap that replaces this fragment with a ChannelListFragment for the
 * group. The view stays disabled while an editor is open, and the static groupResults cursor feeds
 * DatabaseTask 2 and is closed in onDestroy.
 */
package com.velmeria.iptv;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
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

import java.text.DateFormat;
import java.text.SimpleDateFormat;

// Create or delete group or rename title
public class GroupListFragment extends PlaylistManagerFragment implements LoaderManager.LoaderCallbacks, View.OnClickListener, TextWatcher, View.OnFocusChangeListener {

    /**
     * Static and shared by every instance of this fragment. It holds the last group query
     * delivered to the list.
     */
    private static Cursor groupResults;
    private TextView titleView, cancelText, addHint;
    private ImageView logoView, clearButton;
    private ProgressBar progressBar;
    private EditText searchInput;
    private ListView listView;
    /**
     * Holds the editor for both add and rename. If an instance is already registered under the
     * tag, it is reused.
     */
    private ItemEditorFragment addFragment = null;
    /**
     * Looked up by the "grshow" tag before a new instance is created.
     */
    private ChannelListFragment showFragment = null;
    private LinearLayout searchButton, closeButton, addButton, renamePanel;
    /**
     * Set to true only by a head_clear click. onFocusChange shows the keyboard only while it is
     * set, and clears it whenever it hides the keyboard.
     */
    private boolean keyboardRequested = false;
    private IptvDatabase database = null;
    private GroupAdapter adapter = null;
    /**
     * Starts empty, so the first load matches every group.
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
        addButton = (LinearLayout) view.findViewById(R.id.foot_add);
        searchButton = (LinearLayout) view.findViewById(R.id.foot_search);
        closeButton = (LinearLayout) view.findViewById(R.id.foot_close);
        progressBar = (ProgressBar) view.findViewById(R.id.search_progress);
        renamePanel = (LinearLayout) view.findViewById(R.id.layout_rename);
        addHint = (TextView) view.findViewById(R.id.rename_hint);
        cancelText = (TextView) view.findViewById(R.id.rename_confirm_cancel);
        addButton.setVisibility(View.VISIBLE);
        searchButton.setVisibility(View.VISIBLE);
        logoView.setImageResource(R.drawable.icon_nav_group);
        titleView.setText(R.string.main_drawer_managertv_title);
        addHint.setText(R.string.dialog_item_add_hint);
        animateLoading(listView, progressBar, true);
        // The GroupAdapter constructor sets the list's item click listener, so listView must
        // already be assigned above.
        adapter = new GroupAdapter(getActivity(), R.layout.fli_general, null, new String[0], new int[0]);
        listView.setAdapter(adapter);
        clearButton.setOnClickListener(this);
        addButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        cancelText.setOnClickListener(this);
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
                getFragmentManager().beginTransaction().remove(this).commit();
                closeDrawer();
                break;
            // Add new group item
            case R.id.foot_add:
                // If the check passes, the editor dialog opens. If it fails, the rename panel is
                // shown instead.
                if (hasLessThanTwoRows("group_manager")) {
                    // Reuses an editor already registered under "grmadd" instead of creating a
                    // second one.
                    addFragment = (ItemEditorFragment) getFragmentManager().findFragmentByTag("grmadd");
                    if (addFragment == null) {
                        addFragment = new ItemEditorFragment();
                    }
                    // Show dialog fragment
                    getFragmentManager().beginTransaction().add(R.id.frmrgn, addFragment, "grmadd").commit();
                    // The whole view stays disabled until onActivityResult gets RESULT_OK from the
                    // dialog. Setting this fragment as the target gives the dialog a way back to
                    // it.
                    setEnabledRecursive(getView(), false);
                    addFragment.setTargetFragment(this, 0);
                // Otherwise show hint panel
                } else {
                    // The order matters. The panel lies inside the view, so disabling everything
                    // first and then enabling the panel leaves only the panel usable. The reverse
                    // order would disable the panel too.
                    setEnabledRecursive(getView(), false);
                    setEnabledRecursive(renamePanel, true);
                    renamePanel.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.rename_confirm_cancel:
                // Undoes the panel state: the whole view is enabled again and the panel is hidden.
                setEnabledRecursive(getView(), true);
                renamePanel.setVisibility(View.GONE);
                break;
            case R.id.foot_search:
                // Run database task on found groups or on all groups
                if (listView.getCount() != 0) {
                    if (searchInput.length() > 0) {
                        // With text typed, the shown rows (groupResults) go to task 2. With an
                        // empty input, task 1 runs without a cursor.
                        new DatabaseTask(2, progressBar, groupResults).execute();
                    } else {
                        new DatabaseTask(1, progressBar).execute();
                    }
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Add or rename dialog actions
        if (resultCode == Activity.RESULT_OK) {
            // Re-enables the view, then reloads with the current text so an added or renamed group
            // appears.
            setEnabledRecursive(getView(), true);
            // Refresh list after add or rename dialog closed
            getLoaderManager().restartLoader(0, null, this);
        }
    }

    // Query group list from database
    private static class GroupLoader extends CursorLoader {

        /**
         * Both values are fixed when the loader is built. Each restart builds a new loader with
         * the current text.
         */
        String query;
        IptvDatabase database;

        public GroupLoader(Context context, String input, IptvDatabase db) {
            super(context);
            query = input;
            database = db;
        }

        @Override
        public Cursor loadInBackground() {
            // Every playlist is joined (ON 1), but channels match only for the active playlist and
            // when their groups text contains the group id between dots. For group 7, ".3.7."
            // matches and ".17." does not. COUNT(ch._id) skips the null rows, so an empty group
            // shows 0, and GROUP BY yields one row per group. Single quotes in the input are
            // doubled.
            String currentQuery = "SELECT grm.*,COUNT(ch._id) as count FROM group_manager grm LEFT JOIN playlist_manager plm ON 1 LEFT JOIN playlist_channels ch ON plm.active = 1 AND ch.playlistid = plm._id AND ch.groups LIKE '%.' || grm._id || '.%' WHERE grm.namelow LIKE '%" + query.toLowerCase().replace("'", "''") + "%' GROUP BY grm._id ORDER BY grm.name";
            return database.rawQuery(currentQuery);
        }

    }


    // Update cursor adapter and make progress indicator hidden
    public void showResults(Loader loader, Cursor cursor) {
        // Kept so foot_search and onDestroy reach the rows shown, never a cancelled load's cursor.
        adapter.swapCursor(groupResults = cursor);
        // The false call pairs with the true call in onCreateView. Later restarts do not switch it
        // back to true.
        animateLoading(listView, progressBar, false);
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // Built on each init or restart, taking the current value of the query field.
        return new GroupLoader(getActivity(), query, database);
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

        // groupResults is static, so this closes the last cursor delivered to any instance.
        if (groupResults != null) {
            groupResults.close();
        }

        setSearchEnabled(true);
    }


    // Display all channel groups. List items contain group name, creation time and action buttons
    private class GroupAdapter extends SimpleCursorAdapter {

        private int layoutId;
        private LayoutInflater inflater;
        /**
         * Refreshed on every getView and read later by the click and item listeners.
         */
        private Cursor cursor = null;
        /**
         * Formats as day.month.two-digit year, then hours and minutes on a 24-hour clock.
         */
        private DateFormat dateFormat = new SimpleDateFormat("dd.MM.yy HH:mm");

        private final class GroupViewHolder {

            TextView nameText, dateText;
            ImageButton renameButton, deleteButton;

        }

        @Override
        public View getView(final int position, View rowView, ViewGroup parent) {
            final GroupViewHolder holder;
            cursor = getCursor();
            // The shared cursor must be moved to this row before any column is read.
            cursor.moveToPosition(position);
            // Views are looked up and made visible once per new row. Recycled rows get the holder
            // back from the tag.
            if (rowView == null) {
                rowView = inflater.inflate(layoutId, parent, false);
                holder = new GroupViewHolder();
                holder.nameText = (TextView) rowView.findViewById(R.id.text_item);
                holder.dateText = (TextView) rowView.findViewById(R.id.text_line2);
                holder.renameButton = (ImageButton) rowView.findViewById(R.id.button_thumbnail);
                holder.deleteButton = (ImageButton) rowView.findViewById(R.id.button_favorite);
                holder.dateText.setVisibility(View.VISIBLE);
                holder.renameButton.setVisibility(View.VISIBLE);
                holder.deleteButton.setVisibility(View.VISIBLE);
                rowView.setTag(holder);
            } else {
                holder = (GroupViewHolder) rowView.getTag();
            }
            // Builds the row number, name and count, so position 2, name "News" and count 5 show
            // "3.News(5)".
            holder.nameText.setText((position + 1) + "." + cursor.getString(cursor.getColumnIndex("name")) + "(" + cursor.getInt(cursor.getColumnIndex("count")) + ")");
            // The date column is read as a long and formatted as milliseconds since the epoch.
            holder.dateText.setText(dateFormat.format(cursor.getLong(cursor.getColumnIndex("date"))));
            // New listeners are attached on every bind, because a recycled row may now show
            // another group.
            holder.renameButton.setOnClickListener(createRenameListener(position));
            holder.deleteButton.setOnClickListener(createDeleteListener(position));
            return rowView;
        }

        // Show channels of the group on group item click
        private AdapterView.OnItemClickListener createItemClickListener() {
            return new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView parent, View rowView, int position, long id) {
                    // The cursor is moved to the tapped position, so the _id comes from the tapped
                    // row.
                    cursor.moveToPosition(position);
                    showFragment = (ChannelListFragment) getFragmentManager().findFragmentByTag("grshow");
                    if (showFragment == null) {
                        showFragment = ChannelListFragment.newInstance(cursor.getInt(cursor.getColumnIndex("_id")));
                    }
                    // Replace current fragment with group channels fragment
                    getFragmentManager().beginTransaction().replace(R.id.frmrgn, showFragment, "grshow").commit();
                }
            };
        }

        // Show dialog for item editing when rename button is clicked
        private View.OnClickListener createRenameListener(final int position) {
            return new View.OnClickListener() {
                public void onClick(View view) {
                    cursor.moveToPosition(position);
                    // Reuses an editor already registered under "grmren". Otherwise a new one is
                    // built with the row's name and _id.
                    addFragment = (ItemEditorFragment) getFragmentManager().findFragmentByTag("grmren");
                    if (addFragment == null) {
                        addFragment = ItemEditorFragment.newInstance(cursor.getString(cursor.getColumnIndex("name")), cursor.getInt(cursor.getColumnIndex("_id")));
                    }
                    // Show dialog fragment
                    getFragmentManager().beginTransaction().add(R.id.frmrgn, addFragment, "grmren").commit();
                    // The view of the fragment tagged "grm" is disabled and that fragment becomes
                    // the dialog's target, instead of using this adapter's outer fragment
                    // directly.
                    setEnabledRecursive(getFragmentManager().findFragmentByTag("grm").getView(), false);
                    addFragment.setTargetFragment(getFragmentManager().findFragmentByTag("grm"), 0);
                }
            };
        }

        // Delete group when delete button is clicked
        private View.OnClickListener createDeleteListener(final int position) {
            return new View.OnClickListener() {
                public void onClick(View view) {
                    // Moves to the clicked row so its _id goes to DatabaseTask 0 with the progress
                    // bar.
                    cursor.moveToPosition(position);
                    new DatabaseTask(0, cursor.getInt(cursor.getColumnIndex("_id")), progressBar).execute();
                }
            };
        }


        private GroupAdapter(Context context, int layout, Cursor cursor, String[] columns, int[] columnIds) {
            super(context, layout, cursor, columns, columnIds, 0);
            layoutId = layout;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Depends on listView already being assigned, so the adapter must be built after the
            // view lookups in onCreateView.
            listView.setOnItemClickListener(createItemClickListener());
        }

    }

}
