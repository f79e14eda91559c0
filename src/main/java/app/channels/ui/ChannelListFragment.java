/*
 * Shows a searchable list of channels for one category, read from the IPTV database through a
 * loader and drawn by an inner cursor adapter. onCreate reads the category id from the arguments,
 * opens the database and starts loader 0. onCreateView builds the views and an adapter with no
 * cursor, so rows appear only after onLoadFinished swaps a cursor in. Each text change stores the
 * query and restarts loader 0, which rebuilds the query from the current categoryId and
 * searchQuery. A row's record button opens an editor fragment, and a RESULT_OK reply reloads the
 * list.
 */
package app.channels.ui;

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
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.velmeria.iptv.IptvDatabase;
import com.velmeria.iptv.ItemEditorFragment;
import com.velmeria.iptv.PlaylistManagerFragment;
import com.velmeria.iptv.ProgramListFragment;
import com.velmeria.iptv.R;

public class ChannelListFragment extends PlaylistManagerFragment implements LoaderManager.LoaderCallbacks,
        View.OnClickListener, TextWatcher, View.OnFocusChangeListener {

    private ImageView iconView;
    private TextView titleView;
    private EditText searchEdit;
    private ImageView searchButton;
    private ListView listView;
    private LinearLayout filterLayout;
    private LinearLayout closeLayout;
    private ProgressBar progressBar;

    /**
     * Looked up by the tag "prm" first, so an instance already held by the fragment manager is
     * reused instead of a new one being created.
     */
    private ProgramListFragment filterFragment = null;
    /**
     * Editor opened by a row's record button; an existing one under the tag "prren" is used before
     * a new one is made.
     */
    private ItemEditorFragment dialogFragment = null;

    /**
     * Comes from the "id" argument and stays 0 when there are no arguments; it becomes the
     * programid filter of the query and is also handed to the editor.
     */
    private int categoryId = 0;
    /**
     * Set by a search-button click so that the next focus gain shows the keyboard; cleared
     * whenever onFocusChange hides it instead.
     */
    private boolean searchFocused = false;
    private IptvDatabase database = null;
    private SimpleCursorAdapter adapter = null;
    /**
     * Read by onCreateLoader each time the loader is restarted; while it is empty only the
     * category filter narrows the rows.
     */
    private String searchQuery = "";

    /**
     * The number is stored under "id", the key onCreate reads back into categoryId.
     */
    public static ChannelListFragment newInstance(int num) {
        ChannelListFragment f = new ChannelListFragment();
        Bundle args = new Bundle();
        args.putInt("id", num);
        f.setArguments(args);
        return f;
    }

    @Override
    public Loader onCreateLoader(int loaderId, Bundle loaderArgs) {
        return new ProgramCursorLoader(this.getActivity(), categoryId, searchQuery, database);
    }

    @Override
    public void onLoadFinished(Loader loader, Object cursor) {
        onCursorReady(loader, (Cursor) cursor);
    }

    /**
     * The new cursor goes to the adapter, and the progress bar started in onCreateView is hidden.
     */
    public void onCursorReady(Loader loader, Cursor cursor) {
        adapter.swapCursor(cursor);
        animateLoading(listView, progressBar, false);

    }

    @Override
    public void onLoaderReset(Loader cursor) {
        // The adapter gives up the cursor here, so rows no longer read from data the loader is
        // releasing.
        adapter.swapCursor(null);
        animateLoading(listView, progressBar, false);
    }

    /**
     * Only a successful result re-enables the view and reloads the list; the editor answers every
     * close, Cancel too, with RESULT_OK.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            setEnabledRecursive(this.getView(), true);
            getLoaderManager().restartLoader(0, null, this);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // While text is present the button shows a close icon, otherwise a search icon.
        // searchQuery is set before the restart because onCreateLoader reads it.
        searchButton.setImageResource(s.length() > 0 ? R.drawable.ic_close : R.drawable.ic_search_white);
        searchQuery = s.toString();
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.filter_button:
                filterFragment = (ProgramListFragment) getFragmentManager().findFragmentByTag("prm");
                if (filterFragment == null) {
                    filterFragment = new ProgramListFragment();
                }
                getFragmentManager().beginTransaction().replace(R.id.frmrgn, filterFragment, "prm").commit();
                break;
            case R.id.search_button:
                // The flag is raised before the field can take focus, so onFocusChange shows the
                // keyboard rather than hiding it.
                searchFocused = true;
                clearOrToggleSearch(searchEdit);
                break;
            case R.id.close_button:
                // Removes this fragment from the manager and then closes the drawer.
                getFragmentManager().beginTransaction().remove(this).commit();
                closeDrawer();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        verifySignature();

        // Search is switched off for as long as this fragment exists; onDestroy switches it back
        // on.
        setSearchEnabled(false);
        if (this.getArguments() != null) {
            categoryId = this.getArguments().getInt("id");
        }
        // The database goes to the base class and is kept for the loader. It is opened before
        // initLoader so that the loader's background query runs against an open database.
        database = new IptvDatabase(getActivity());
        setDatabase(database);
        database.openReadable();
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View self = inflater.inflate(R.layout.setlayout, container, false);

        iconView = (ImageView) self.findViewById(R.id.icon);
        titleView = (TextView) self.findViewById(R.id.title);
        searchButton = (ImageView) self.findViewById(R.id.search_button);
        searchEdit = (EditText) self.findViewById(R.id.search_edittext);
        listView = (ListView) self.findViewById(R.id.set_list);
        filterLayout = (LinearLayout) self.findViewById(R.id.filter_button);
        closeLayout = (LinearLayout) self.findViewById(R.id.close_button);
        progressBar = (ProgressBar) self.findViewById(R.id.progress_bar);

        filterLayout.setVisibility(View.VISIBLE);
        iconView.setImageResource(R.drawable.ic_box_white);
        titleView.setText(R.string.watched_channels);
        // The list stays behind the progress bar until onCursorReady or onLoaderReset.
        animateLoading(listView, progressBar, true);

        // The from/to arrays are empty, so the base class binds no columns; ChannelAdapter.getView
        // fills every row itself.
        adapter = new ChannelAdapter(getActivity(), R.layout.channel, null, new String[]{}, new int[]{});
        listView.setAdapter(adapter);

        searchButton.setOnClickListener(this);
        filterLayout.setOnClickListener(this);
        closeLayout.setOnClickListener(this);
        searchEdit.setOnFocusChangeListener(this);
        searchEdit.addTextChangedListener(this);
        return self;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        // Closes the database opened in onCreate; the null check covers a destroy that comes
        // before the database was assigned.
        if (database != null) {
            database.close();
        }
        setSearchEnabled(true);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {

        // The keyboard opens only when focus arrives after a search-button click. Any other
        // change, including loss of focus, hides it and clears the flag.
        if (hasFocus && searchFocused) {
            InputMethodManager imm =(InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(v, 0);
            return;
        }
        InputMethodManager imm =(InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
        searchFocused = false;
    }

    /**
     * Adapter whose getView moves the shared cursor to the row and passes its logo, name,
     * programid and channelid columns to bindChannelProgram.
     */
    private class ChannelAdapter extends SimpleCursorAdapter {

        private LayoutInflater inflater;
        private int layoutResId;
        /**
         * Cursor read in the latest getView; the record listeners move this same cursor before
         * they read the channel name.
         */
        private Cursor cursor = null;

        private ChannelAdapter(Context context, int layoutId, Cursor cursor, String[] strArr, int[] iArr) {
            super(context, layoutId, cursor, strArr, iArr, 0);

            layoutResId = layoutId;
            inflater =(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = null;
            final ViewHolder holder;
            // A cursor is present here, because a CursorAdapter reports no rows until one has been
            // swapped in.
            cursor = getCursor();
            cursor.moveToPosition(position);

            // A new row looks up its views once and keeps them in a tag; a recycled row takes them
            // from that tag. The record button is shown and the delete button hidden only at
            // creation, since nothing later changes them.
            if (convertView == null) {
                view = inflater.inflate(layoutResId, parent, false);
                holder = new ViewHolder();
                holder.rootLayout = (LinearLayout) view.findViewById(R.id.row_layout);
                holder.frame = (FrameLayout) view.findViewById(R.id.frame);
                holder.titleView = (TextView) view.findViewById(R.id.channel_name);
                holder.logoView = (ImageView) view.findViewById(R.id.channel_logo);
                holder.subtitleView = (TextView) view.findViewById(R.id.program_title);
                holder.timeView = (TextView) view.findViewById(R.id.time);
                holder.descriptionView = (TextView) view.findViewById(R.id.description);
                holder.recordButton = (ImageButton) view.findViewById(R.id.record_command);
                holder.deleteButton = (ImageButton) view.findViewById(R.id.stop_command);
                holder.progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);

                holder.rootLayout.setBackgroundResource(0);
                holder.frame.setVisibility(View.VISIBLE);
                holder.recordButton.setVisibility(View.VISIBLE);
                holder.deleteButton.setVisibility(View.GONE);

                view.setTag(holder);
            } else {
                holder =(ViewHolder) convertView.getTag();
                view = convertView;
            }

            bindChannelProgram(getActivity(), cursor.getString(cursor.getColumnIndex("logo")),
                    cursor.getString(cursor.getColumnIndex("name")), holder.titleView, holder.logoView, holder.subtitleView, holder.timeView,
                    holder.descriptionView, holder.progressBar, cursor.getInt(cursor.getColumnIndex("programid")),
                    cursor.getString(cursor.getColumnIndex("channelid")), System.currentTimeMillis());
            // A new listener is attached on every bind so that it captures this row's current
            // position, which changes when views are recycled.
            holder.recordButton.setOnClickListener(this.makeRecordListener(position));
            return view;
        }

        private View.OnClickListener makeRecordListener (final int position) {

            return new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Scrolling moves the shared cursor through later getView calls, so it is
                    // moved back to the captured row before the name is read.
                    cursor.moveToPosition(position);

                    dialogFragment = (ItemEditorFragment) ChannelListFragment.this.
                            getFragmentManager().findFragmentByTag("prren");

                    // Built only when no "prren" editor exists, from this row's channel name and
                    // the category id.
                    if (dialogFragment == null) {
                        dialogFragment = new ItemEditorFragment();
                        dialogFragment = ItemEditorFragment.newInstance(cursor.getString(cursor.
                                getColumnIndex("name")), categoryId);
                    }

                    ChannelListFragment.this.getFragmentManager().beginTransaction().add(R.id.frmrgn,
                            dialogFragment, "prren").commit();
                    // The "prshow" fragment's view is disabled and that fragment is set as the
                    // editor's target; onActivityResult re-enables the view on RESULT_OK.
                    setEnabledRecursive(getFragmentManager().findFragmentByTag("prshow").getView(), false );
                    dialogFragment.setTargetFragment(getFragmentManager().findFragmentByTag("prshow"), 0);
                }
            };
        }

        private final class ViewHolder {
            LinearLayout rootLayout;
            FrameLayout frame;
            TextView titleView;
            ImageView logoView;
            TextView subtitleView;
            TextView timeView;
            TextView descriptionView;
            ImageButton recordButton;
            ImageButton deleteButton;
            ProgressBar progressBar;
        }
    }

    /**
     * Loader that keeps program_channels rows whose programid equals the category id and whose
     * namelow contains the search text, sorted by name.
     */
    private static class ProgramCursorLoader extends CursorLoader {

        int programId;
        String nameFilter;
        IptvDatabase database;

        public ProgramCursorLoader(Context context, int i, String str, IptvDatabase iptvDatabase) {

            super(context);
            programId = i;
            nameFilter = str;
            database = iptvDatabase;
        }

        @Override
        public Cursor loadInBackground() {

            // single quotes are doubled so the search text stays inside the SQL string literal
            return database.rawQuery("SELECT _id,logo,name,programid,channelid FROM program_channels WHERE " +
                    "programid = " + programId + " AND namelow LIKE '%" + nameFilter.toLowerCase().replace("'", "''") + "%' ORDER BY name ASC");
        }
    }
}
