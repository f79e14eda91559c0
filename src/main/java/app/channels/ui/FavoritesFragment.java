/*
 * Lists only the favorite channels of active playlists, filtered by the search text, and starts
 * playback of a tapped channel. onCreate opens the database and starts loader 0. Every edit of the
 * search field updates searchText and restarts that loader. updateChannelList marks the active row
 * and swaps the new cursor into the adapter. selectedPosition ties together the load callback, the
 * adapter's getView and its click listener. The shared side-menu layout's buttons are relabelled
 * here: one opens all channels and the other opens the groups.
 */
package app.channels.ui;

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
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.velmeria.iptv.IptvDatabase;
import com.velmeria.iptv.PlaylistManagerFragment;
import com.velmeria.iptv.R;

/**
 * Uses the same side-menu layout and view ids as the all-channels list. It differs in the header
 * title, the button icons and targets, the menu id it saves, and the query's favorite filter.
 */
public class FavoritesFragment extends PlaylistManagerFragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, TextWatcher, View.OnFocusChangeListener {

    /**
     * Must be assigned before the adapter is built, because the adapter's constructor installs the
     * click listener on it.
     */
    private ListView channelList;
    
    private FavoritesAdapter adapter;
    
    private ProgressBar loadingBar;
    
    private TextView headerText;
    
    private ImageView contentsButton, favoritesButton, searchButton;
    
    private EditText searchField;
    
    /**
     * Opened readable in onCreate and closed in onDestroy. The loader query and the click
     * listener's URL lookup both use it.
     */
    private IptvDatabase database = null;
    
    /**
     * Holds whichever instance is found under the tag mall or newly made, so switching keeps one
     * instance per tag.
     */
    private AllChannelsFragment allChannelsFragment = null;
    
    private GroupsFragment groupsFragment = null;
    
    private ChannelsFragment groupChannelsFragment = null;
    
    /**
     * Each new loader copies this, so a query uses the text current at the last restartLoader.
     */
    private String searchText = "";
    
    /**
     * -1 means no row is marked. It is set from findActiveRow on each load and from the tapped
     * position on each click.
     */
    private int selectedPosition = -1;
    
    /**
     * Set only by the search button and cleared when the keyboard is hidden, so one press allows
     * the keyboard for one focus gain.
     */
    private boolean showKeyboard = false;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {     
        View v = inflater.inflate(R.layout.sidemenu, container, false);
        contentsButton = (ImageView)v.findViewById(R.id.allcontents);
        headerText = (TextView)v.findViewById(R.id.allheadertext);
        favoritesButton = (ImageView)v.findViewById(R.id.allfavorites);
        searchButton = (ImageView)v.findViewById(R.id.allsearch);
        searchField = (EditText)v.findViewById(R.id.allseach);
        channelList = (ListView)v.findViewById(R.id.alllist);
        loadingBar = (ProgressBar)v.findViewById(R.id.progress);
        headerText.setText(R.string.titlefavorites);
        // The shared layout shows these buttons as in all channels; here they open all channels and groups.
        contentsButton.setImageResource(R.drawable.playlist);
        contentsButton.setContentDescription(getString(R.string.cd_all));
        favoritesButton.setImageResource(R.drawable.icon_nav_group);
        favoritesButton.setContentDescription(getString(R.string.cd_groups));
        // The loading indicator stays visible until updateChannelList or onLoaderReset turns it
        // off.
        animateLoading(channelList, loadingBar, true);
        // The from and to arrays are empty because getView binds all columns by hand. The cursor
        // stays null until the first load.
        adapter = new FavoritesAdapter(getActivity(), R.layout.channellist, null, new String[]{}, new int[]{});
        channelList.setAdapter(adapter);
        searchButton.setOnClickListener(this);
        contentsButton.setOnClickListener(this);
        favoritesButton.setOnClickListener(this);
        searchField.setOnFocusChangeListener(this);
        searchField.addTextChangedListener(this);
        return v;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        verifySignature();
        // The database is opened before initLoader, because the loader's background query runs
        // against this same instance.
        database = new IptvDatabase(getActivity());
        setDatabase(database);
        database.openReadable();
        getLoaderManager().initLoader(0, null, this);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Records menu id 1 both in saved settings and on the main activity; the all-channels list
        // writes 0.
        saveIntSetting("menuid", 1);
        getMainActivity()._menuId = 1;
    }
    
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new FavoritesLoader(getActivity(), searchText, database);
    }
    
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        updateChannelList(loader, cursor);
    }
    
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Detaches the cursor so the adapter no longer reads it after the loader lets it go.
        adapter.swapCursor(null);
        animateLoading(channelList, loadingBar, false);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(database != null)
            database.close();
    }
    
    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.allsearch:
                // Set before clearOrToggleSearch so that a focus gain caused by that call shows
                // the keyboard.
                showKeyboard = true;
                clearOrToggleSearch(searchField);
                break;
            // With the relabelled icons, this button opens the group screens rather than
            // favorites.
            case R.id.allfavorites:
                // group mode 0 lists the groups, otherwise the channels by group
                if(getMainActivity()._groupId == 0) {
                    if((groupsFragment = (GroupsFragment)getFragmentManager().findFragmentByTag("mgrp")) == null) {
                        groupsFragment = new GroupsFragment();
                    }
                    getFragmentManager().beginTransaction().replace(R.id.playerview, groupsFragment, "mgrp").commit();
                } else {
                    if((groupChannelsFragment = (ChannelsFragment)getFragmentManager().findFragmentByTag("mgrpc")) == null) {
                        groupChannelsFragment = new ChannelsFragment();
                    }
                    getFragmentManager().beginTransaction().replace(R.id.playerview, groupChannelsFragment, "mgrpc").commit();
                }
                break;
            case R.id.allcontents:
                // Looks up an existing fragment by tag before creating one, so a single
                // all-channels instance is reused.
                if((allChannelsFragment = (AllChannelsFragment)getFragmentManager().findFragmentByTag("mall")) == null) {
                    allChannelsFragment = new AllChannelsFragment();
                }
                getFragmentManager().beginTransaction().replace(R.id.playerview, allChannelsFragment, "mall").commit();
                break;
        }
    }
    
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // unused
    }
    
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The search button shows the clear icon while the field has text and the search icon when
        // it is empty.
        searchButton.setImageResource(s.length() > 0 ? R.drawable.ic_clearseach_active : R.drawable.ic_seach_active);
        searchText = s.toString();
        // Replaces any running load with a new loader built from the updated searchText.
        getLoaderManager().restartLoader(0, null, this);
    }
    
    @Override
    public void afterTextChanged(Editable s) {
        // unused
    }
    
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Losing focus, or gaining it without the search button, hides the keyboard and resets the
        // flag.
        if(hasFocus && showKeyboard) {
            ((InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(v, 0);
        } else {
            ((InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchField.getWindowToken(), 0);
            showKeyboard = false;
        }
    }
    
    /**
     * The active row is computed from the new cursor before the swap. setSelection scrolls to it
     * only when a row was found.
     */
    public void updateChannelList(Loader<Cursor> loader, final Cursor cursor) {
        selectedPosition = findActiveRow(cursor, false);
        adapter.swapCursor(cursor);
        if(selectedPosition != -1) {
            channelList.setSelection(selectedPosition);
        }
        animateLoading(channelList, loadingBar, false);
    }

    /**
     * Static, so it keeps only the given text and database and no reference to the fragment.
     */
    private static class FavoritesLoader extends CursorLoader {
        
        String searchText;
        
        IptvDatabase database;
        
        public FavoritesLoader(Context context, String text, IptvDatabase db) {
            super(context);
            searchText = text;
            database = db;
        }
        
        /**
         * Runs on the loader's background thread. The favorite test sits in the LEFT JOIN's ON
         * clause, so a non-favorite channel gets null playlist columns. The WHERE test plm.active
         * = 1 then drops that channel, leaving only favorites of active playlists. A search for
         * Sport becomes the pattern %sport% on the lowercased namelow.
         */
        @Override
        public Cursor loadInBackground() {
            // quotes are doubled so the search text stays inside the SQL literal
            return database.rawQuery("SELECT ch._id,ch.logo,ch.name,ch.namelow,ch.url,ch.shift,prm._id as programid,plm.name as playlistname "
                + "FROM playlist_channels ch "
                + "LEFT JOIN program_manager prm ON prm.active = 1 "
                + "LEFT JOIN playlist_manager plm ON ch.favorite = 1 AND ch.playlistid = plm._id "
                + "WHERE plm.active = 1 AND ch.playlistid = plm._id AND ch.namelow LIKE '%" + searchText.toLowerCase().replace("'", "''") + "%' "
                + "ORDER BY ch.name ASC");
        }
    }

    /**
     * An inner class, so it shares selectedPosition, channelList and database with the fragment.
     */
    private class FavoritesAdapter extends SimpleCursorAdapter {
        
        /**
         * getView assigns this and the click listener reads it, so a tap uses the cursor from the
         * latest bind.
         */
        private Cursor cursor = null;
        
        private int layoutResource;
        
        private LayoutInflater inflater;
        
        private FavoritesAdapter(Context context, int resource, Cursor c, String[] from, int[] to) {
            super(context, resource, c, from, to, 0);
            layoutResource = resource;
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            channelList.setOnItemClickListener(createItemClickListener());
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The cursor is positioned on the row before any of its columns are read.
            cursor = getCursor();
            cursor.moveToPosition(position);
            View v = convertView;
            ViewHolder holder = null;
            // Views are looked up only for a newly inflated row; recycled rows reuse the holder
            // stored in the tag.
            if(v == null) {
                v = inflater.inflate(layoutResource, parent, false);
                holder = new ViewHolder();
                holder.main = (FrameLayout)v.findViewById(R.id.channelitemmain);
                holder.name = (TextView)v.findViewById(R.id.channelitemname);
                holder.logo = (ImageView)v.findViewById(R.id.channelitemlogo);
                holder.program = (TextView)v.findViewById(R.id.channelitemprogram);
                holder.time = (TextView)v.findViewById(R.id.channelitemtime);
                holder.channel = (TextView)v.findViewById(R.id.channelitemchannel);
                holder.progress = (ProgressBar)v.findViewById(R.id.progress);
                holder.main.setVisibility(View.VISIBLE);
                v.setTag(holder);
            } else {
                holder = (ViewHolder)v.getTag();
            }
            // The checked state is reapplied on every bind so it tracks selectedPosition.
            channelList.setItemChecked(position, selectedPosition == position ? true : false);
            // Passes a 1-based row number, position+1, and the current time along with the row's
            // columns.
            bindProgramInfo(getActivity(), cursor.getString(cursor.getColumnIndex("logo")), cursor.getString(cursor.getColumnIndex("name")), cursor.getString(cursor.getColumnIndex("namelow")), cursor.getString(cursor.getColumnIndex("playlistname")), holder.name, holder.logo, holder.program, holder.time, holder.channel, holder.progress, cursor.getInt(cursor.getColumnIndex("programid")), cursor.getInt(cursor.getColumnIndex("shift")), position+1, System.currentTimeMillis());
            // selectNextItem is called only when the marked row is being bound.
            if(selectedPosition == position) {
                selectNextItem(selectedPosition, channelList.getCount(), cursor);
            }
            return v;
        }
        
        private AdapterView.OnItemClickListener createItemClickListener() {
            return new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Reads the adapter's cursor field, which holds the cursor from the latest
                    // bind.
                    cursor.moveToPosition(position);
                    getMainActivity()._channelId = cursor.getInt(cursor.getColumnIndex("_id"));
                    saveIntSetting("channelid", getMainActivity()._channelId);
                    // The stored url is passed through resolveUrl before playback starts.
                    getMainActivity()._playerFragment.play(database.resolveUrl(cursor.getString(cursor.getColumnIndex("url"))), true);
                    // Unchecks the old row unless the same row was tapped, then moves the mark to
                    // the new position.
                    channelList.setItemChecked(selectedPosition, selectedPosition == position ? true : false);
                    selectedPosition = position;
                }
            };
        }
        
        private final class ViewHolder {
            FrameLayout main;
            TextView name, program, time, channel;
            ImageView logo;
            ProgressBar progress;
        }
    }
}
