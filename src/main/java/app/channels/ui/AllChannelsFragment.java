/*
 * Lists the channels of every active playlist, filtered by the search text, and starts playback of
 * a tapped channel. onCreate opens the database and starts loader 0. Each edit of the search field
 * stores the text in searchText and restarts that loader, whose query reads it. onLoadFinished
 * hands the new cursor to updateChannelList, which marks the active row and swaps the cursor into
 * the adapter. selectedPosition is shared by that method, the adapter's getView and its click
 * listener, so one row stays checked across reloads and taps.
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
 * Side-menu list of every channel in the active playlists, filtered by the search field. The
 * header buttons swap in the groups or favorites list in the same container, R.id.playerview.
 */
public class AllChannelsFragment extends PlaylistManagerFragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, TextWatcher, View.OnFocusChangeListener {

    /**
     * Must be assigned before the adapter is built, because the adapter's constructor installs the
     * item click listener on it.
     */
    private ListView channelList;
    
    /**
     * Has no cursor until the first load finishes; it gets a cursor in updateChannelList and loses
     * it in onLoaderReset.
     */
    private AllChannelsAdapter adapter;
    
    private ProgressBar loadingBar;
    
    private TextView headerText;
    
    private ImageView contentsButton, favoritesButton, searchButton;
    
    private EditText searchField;
    
    /**
     * Both the loader's query and the click listener's URL lookup use this instance. It is opened
     * in onCreate and closed in onDestroy.
     */
    private IptvDatabase database = null;
    
    private FavoritesFragment favoritesFragment = null;
    
    private GroupsFragment groupsFragment = null;
    
    private ChannelsFragment groupChannelsFragment = null;
    
    /**
     * Each new loader copies this when it is created, so a query always uses the text current at
     * the last restartLoader.
     */
    private String searchText = "";
    
    /**
     * -1 means no row is marked. It is set from findActiveRow on every load and from the tapped
     * position on every click.
     */
    private int selectedPosition = -1;
    
    /**
     * Only the search button sets this, so the field gaining focus any other way hides the
     * keyboard rather than showing it.
     */
    private boolean showKeyboard = false;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {     
        View v = inflater.inflate(R.layout.sidemenu, container, false);
        headerText = (TextView)v.findViewById(R.id.allheadertext);
        contentsButton = (ImageView)v.findViewById(R.id.allcontents);
        favoritesButton = (ImageView)v.findViewById(R.id.allfavorites);
        searchButton = (ImageView)v.findViewById(R.id.allsearch);
        searchField = (EditText)v.findViewById(R.id.allseach);
        channelList = (ListView)v.findViewById(R.id.alllist);
        loadingBar = (ProgressBar)v.findViewById(R.id.progress);
        headerText.setText(R.string.titleallchannels);
        // The loading indicator stays on until updateChannelList or onLoaderReset turns it off.
        animateLoading(channelList, loadingBar, true);
        // The from and to arrays are empty because getView binds every column itself. The cursor
        // stays null until the first load finishes.
        adapter = new AllChannelsAdapter(getActivity(), R.layout.channellist, null, new String[]{}, new int[]{});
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
        // The database is created, passed to setDatabase and opened before initLoader, because the
        // loader's background query runs against this same open instance.
        database = new IptvDatabase(getActivity());
        setDatabase(database);
        database.openReadable();
        // LoaderManager reuses an existing loader with id 0 if one is present; otherwise it calls
        // onCreateLoader.
        getLoaderManager().initLoader(0, null, this);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // The menu id is stored both in the saved settings and on the main activity.
        // FavoritesFragment writes 1 the same way.
        saveIntSetting("menuid", 0);
        getMainActivity()._menuId = 0;
    }
    
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new AllChannelsLoader(getActivity(), searchText, database);
    }
    
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        updateChannelList(loader, cursor);
    }
    
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Detaches the cursor so the adapter stops reading it once the loader lets it go, then
        // hides the loading indicator.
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
            // The flag is set before clearOrToggleSearch, so if that call gives the field focus,
            // onFocusChange shows the keyboard.
            showKeyboard = true;
            clearOrToggleSearch(searchField);
            break;
        case R.id.allcontents:
            // group mode 0 lists the groups, otherwise the channels by group
            if(getMainActivity()._groupId == 0) {
                // Reuses a fragment already registered under the tag, so switching back and forth
                // keeps one instance per tag instead of creating a new one on each click.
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
        case R.id.allfavorites:
            if((favoritesFragment = (FavoritesFragment)getFragmentManager().findFragmentByTag("mfav")) == null) {
                favoritesFragment = new FavoritesFragment();
            }
            getFragmentManager().beginTransaction().replace(R.id.playerview, favoritesFragment, "mfav").commit();
            break;
        }
    }
    
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // unused
    }
    
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The search button shows the clear icon while any text is entered and the plain search
        // icon when the field is empty.
        searchButton.setImageResource(s.length() > 0 ? R.drawable.ic_clearseach_active : R.drawable.ic_seach_active);
        searchText = s.toString();
        // Restarting replaces any running load with a new loader built from the new searchText, so
        // every keystroke runs a fresh query.
        getLoaderManager().restartLoader(0, null, this);
    }
    
    @Override
    public void afterTextChanged(Editable s) {
        // unused
    }
    
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Gaining focus without the search button, or losing focus, hides the keyboard and resets
        // the flag, so one button press allows the keyboard for one focus gain only.
        if(hasFocus && showKeyboard) {
            ((InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(v, 0);
        } else {
            ((InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchField.getWindowToken(), 0);
            showKeyboard = false;
        }
    }
    
    /**
     * The active row is found in the new cursor before the swap. If a row is found, setSelection
     * scrolls the list to it.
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
     * Static, so the loader holds no reference to the fragment, only the text and database it was
     * given.
     */
    private static class AllChannelsLoader extends CursorLoader {
        
        String searchText;
        
        IptvDatabase database;
        
        public AllChannelsLoader(Context context, String s, IptvDatabase d) {
            super(context);
            searchText = s;
            database = d;
        }
        
        /**
         * Runs on the loader's background thread. The search text is lowercased to match namelow,
         * so typing News becomes the pattern %news%. The WHERE test plm.active = 1 keeps only
         * channels of active playlists. program_manager is joined on its active flag alone, not on
         * the channel, so programid comes from an active program_manager row whatever the channel.
         */
        @Override
        public Cursor loadInBackground() {
            // quotes are doubled so the search text stays inside the SQL literal
            return database.rawQuery("SELECT ch._id,ch.logo,ch.name,ch.namelow,ch.url,ch.shift,prm._id as programid,plm.name as playlistname " 
                + "FROM playlist_channels ch "
                + "LEFT JOIN program_manager prm ON prm.active = 1 "
                + "LEFT JOIN playlist_manager plm ON ch.playlistid = plm._id "
                + "WHERE plm.active = 1 AND ch.playlistid = plm._id AND ch.namelow LIKE '%" + searchText.toLowerCase().replace("'", "''") + "%' "
                + "ORDER BY ch.name ASC");
        }
    }

    /**
     * An inner class, so it reads and writes the fragment's selectedPosition and uses its
     * channelList and database.
     */
    private class AllChannelsAdapter extends SimpleCursorAdapter {
        
        /**
         * getView sets this and the click listener reads it, so a click uses the cursor from the
         * latest bind.
         */
        private Cursor cursor = null;
        
        private int layoutResource;
        
        private LayoutInflater inflater;
        
        private AllChannelsAdapter(Context context, int resource, Cursor c, String[] from, int[] to) {
            super(context, resource, c, from, to, 0);
            layoutResource = resource;
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            channelList.setOnItemClickListener(createItemClickListener());
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // getView is fully overridden; the cursor is moved to the row before any column is
            // read.
            cursor = getCursor();
            cursor.moveToPosition(position);
            View v = convertView;
            ViewHolder holder = null;
            // Child views are looked up only when a new row view is inflated. A recycled view
            // brings its holder through the tag.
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
            // The checked state is reapplied on every bind so the marked row always follows
            // selectedPosition.
            channelList.setItemChecked(position, selectedPosition == position ? true : false);
            // position+1 gives a 1-based row number, and the current time is passed in for the
            // program lookup.
            bindProgramInfo(getActivity(), cursor.getString(cursor.getColumnIndex("logo")), cursor.getString(cursor.getColumnIndex("name")), cursor.getString(cursor.getColumnIndex("namelow")), cursor.getString(cursor.getColumnIndex("playlistname")), holder.name, holder.logo, holder.program, holder.time, holder.channel, holder.progress, cursor.getInt(cursor.getColumnIndex("programid")), cursor.getInt(cursor.getColumnIndex("shift")), position+1, System.currentTimeMillis());
            // selectNextItem runs only while the marked row is being bound, with the list's row
            // count.
            if(selectedPosition == position) {
                selectNextItem(selectedPosition, channelList.getCount(), cursor);
            }
            return v;
        }
        
        private AdapterView.OnItemClickListener createItemClickListener() {
            return new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    cursor.moveToPosition(position);
                    getMainActivity()._channelId = cursor.getInt(cursor.getColumnIndex("_id"));
                    saveIntSetting("channelid", getMainActivity()._channelId);
                    getMainActivity()._playerFragment.play(database.resolveUrl(cursor.getString(cursor.getColumnIndex("url"))), true);
                    // Unchecks the previously marked row unless the same row was tapped again,
                    // then records the new position.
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
