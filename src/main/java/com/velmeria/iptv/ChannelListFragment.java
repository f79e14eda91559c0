/*
 * Shows the channels of one group, filtered by search text, and lets the user drop a channel from
 * that group or confirm the list. A CursorLoader subclass runs the channel query, and its result
 * is swapped into a row adapter that reuses row views through tags. Typing in the search field
 * stores the text in query and restarts the loader, so each restart builds a new loader that holds
 * the current text. The database opened in onCreate is shared by the loader and the row buttons.
 * Both it and the last loaded cursor are closed in onDestroy.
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

public class ChannelListFragment extends PlaylistManagerFragment implements LoaderManager.LoaderCallbacks, View.OnClickListener, TextWatcher, View.OnFocusChangeListener {
	
	private ImageView logoView;
	private TextView titleView;
	private ImageView searchButton;
	private EditText searchField;
	private ListView listView;
	private LinearLayout groupButton;
	private LinearLayout confirmButton;
	private LinearLayout closeButton;
	private ProgressBar progressBar;
	/**
	 * Group whose channels are listed. It is read from the "id" argument and stays 0 when the
	 * fragment has no arguments.
	 */
	private int groupId;
	
	private IptvDatabase database;
	private ChannelAdapter adapter = null;
	private GroupListFragment groupFragment = null;
	/**
	 * Current search text. onCreateLoader copies it into each new loader, so a change takes effect
	 * only after restartLoader.
	 */
	private String query = "";
	/**
	 * Set only by the search button, so that the next focus gain on the search field opens the
	 * keyboard. Any other focus change clears it.
	 */
	private boolean showKeyboardOnFocus = false;
	/**
	 * Static, so it is shared by every instance and outlives a single fragment. It holds whichever
	 * cursor was swapped in last.
	 */
	private static Cursor channelCursor;
	
	/**
	 * The group id goes into the argument bundle rather than a field, so the framework can restore
	 * it when it recreates the fragment.
	 */
	public static ChannelListFragment newInstance(int groupId) {
    	ChannelListFragment fragment = new ChannelListFragment();
        
        Bundle args = new Bundle();
        args.putInt("id", groupId);
        fragment.setArguments(args);
        
        return fragment;
    }
	
	@Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        
        verifySignature();
        // Turned back on in onDestroy, so the two calls bracket this fragment's lifetime.
        setSearchEnabled(false);
        
        if (getArguments() != null) {
        	groupId = getArguments().getInt("id");
        }
        
        // The database must be open before initLoader, because onCreateLoader hands this same
        // instance to the loader that queries it.
        database = new IptvDatabase(getActivity());
        setDatabase(database);
        database.openReadable();
        
        // initLoader reuses an existing loader with id 0. restartLoader in onTextChanged is what
        // forces a fresh one.
        getLoaderManager().initLoader(0, null, this);
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle saved) {
		View view = inflater.inflate(R.layout.library, parent, false);
		logoView = (ImageView) view.findViewById(R.id.logo);
		titleView = (TextView) view.findViewById(R.id.title);
		searchButton = (ImageView) view.findViewById(R.id.searchButton);
		searchField = (EditText) view.findViewById(R.id.searchField);
		listView = (ListView) view.findViewById(R.id.list);
		groupButton = (LinearLayout) view.findViewById(R.id.groupButton);
		confirmButton = (LinearLayout) view.findViewById(R.id.confirmButton);
		closeButton = (LinearLayout) view.findViewById(R.id.closeButton);
		progressBar = (ProgressBar) view.findViewById(R.id.progress);
		
		groupButton.setVisibility(View.VISIBLE);
		confirmButton.setVisibility(View.VISIBLE);
		
		logoView.setImageResource(R.drawable.group_list);
		titleView.setText(R.string.channel_list);
		animateLoading(listView, progressBar, true);
		
		// The adapter starts without a cursor. Rows appear only after onChannelsLoaded swaps the
		// loaded cursor in and ends the loading animation started just above.
		adapter = new ChannelAdapter(getActivity(), R.layout.listview, null, new String[] {}, new int[] {});
		listView.setAdapter(adapter);
		
		searchButton.setOnClickListener(this);
		groupButton.setOnClickListener(this);
		confirmButton.setOnClickListener(this);
		closeButton.setOnClickListener(this);
		searchField.setOnFocusChangeListener(this);
		searchField.addTextChangedListener(this);
		
		return view;
    }
	
	@Override
    public Loader onCreateLoader(int id, Bundle args) {
    	return new ChannelLoader(getActivity(), groupId, query, database);
    }
	
	@Override
	public void onLoadFinished(Loader loader, Object data) {
		onChannelsLoaded(loader, (Cursor) data);
	}
	
	public void onChannelsLoaded(Loader loader, Cursor cursor) {
        // swapCursor does not close the cursor it replaces. The assignment keeps the new cursor
        // reachable for the confirm button and for onDestroy.
        adapter.swapCursor(channelCursor = cursor);
        animateLoading(listView, progressBar, false);
    }
	
	public void onLoaderReset(Loader loader) {
        // Detaches the cursor the loader is releasing, so the list stops reading from it.
        adapter.swapCursor(null);
        animateLoading(listView, progressBar, false);
    }
	
	/**
	 * Static, so it holds no reference to the fragment. The result it delivers is kept in the
	 * static channelCursor, which confirmButton hands on and onDestroy closes.
	 */
	private static class ChannelLoader extends CursorLoader {
		
        int groupId;
        String query;
        IptvDatabase database;

        public ChannelLoader(Context context, int msgGroupId, String qr, IptvDatabase db) {
            super(context);
            
            groupId = msgGroupId;
            query = qr;
            database = db;
        }
        
        @Override
        public Cursor loadInBackground() {
        	// The groups column is matched as a dot-delimited list: for group 5 the pattern is
        	// %.5.%, which matches .2.5.9. but not .15. The search text is lowercased to compare
        	// with namelow, and each single quote is doubled so input like it's stays inside the
        	// literal. Each channel row is paired with every program_manager row marked active,
        	// and that row supplies programid.
        	return database.rawQuery("SELECT ch._id,ch.logo,ch.name,ch.namelow,ch.shift,prm._id as programid,plm.name as playlistname FROM playlist_channels ch " +
        									  "LEFT JOIN program_manager prm ON prm.active = 1 " +
        									  "LEFT JOIN playlist_manager plm ON ch.playlistid = plm._id " +
        									  "WHERE plm.active = 1 AND ch.groups LIKE '%." + groupId + ".%' AND ch.namelow LIKE '%" + query.toLowerCase().replace("'", "''") + "%' " +
        									  "ORDER BY ch.name ASC");
        }
    }
	
	/**
	 * Binds each row from the current cursor. getCursor is read again on every getView, so the
	 * adapter follows each swap.
	 */
	private class ChannelAdapter extends SimpleCursorAdapter {
		
		private int layoutId;
		private LayoutInflater inflater;
		/**
		 * Last cursor seen by getView. The remove listeners read it when clicked, not when bound.
		 */
		private Cursor cursor = null;
		
		private ChannelAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
    		super(context, layout, c, from, to, 0);
    		layoutId = layout;
    		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
		
		@Override
        public View getView(final int position, View convertView, ViewGroup parent) {
    		final View rowView;
    		final ImageView logoImage;
    		final FrameLayout logoFrame;
    		final TextView nameView;
    		final TextView numberView;
    		final TextView playlistView;
    		final TextView timeView;
    		final ProgressBar progressView;
    		final ImageButton menuButton;
    		
    		cursor = getCursor();
    		// Moves the cursor to this row before any column is read. Later binds move it again,
    		// which is why the click handler repositions it.
    		cursor.moveToPosition(position);
    		
    		// New rows look up their child views once and store them as tags keyed by the view
    		// ids. Recycled rows read them back from those tags instead of searching the view
    		// tree.
    		if (convertView == null) {
    			rowView = inflater.inflate(layoutId, parent, false);
    			LinearLayout rowLayout = (LinearLayout) rowView.findViewById(R.id.listItem);
    			logoImage = (ImageView) rowView.findViewById(R.id.listLogo);
    			logoFrame = (FrameLayout) rowView.findViewById(R.id.listLogoBox);
    			nameView = (TextView) rowView.findViewById(R.id.listName);
    			numberView = (TextView) rowView.findViewById(R.id.listNumber);
    			playlistView = (TextView) rowView.findViewById(R.id.listPlaylist);
    			timeView = (TextView) rowView.findViewById(R.id.listTimestamp);
    			progressView = (ProgressBar) rowView.findViewById(R.id.progress);
    			menuButton = (ImageButton) rowView.findViewById(R.id.deleteButton);
    			
    			// Applied only to freshly inflated rows, since a recycled row already carries
    			// these settings.
    			rowLayout.setBackgroundResource(0);
    			logoFrame.setVisibility(View.VISIBLE);
    			
    			rowView.setTag(R.id.listLogo, logoImage);
    			rowView.setTag(R.id.listLogoBox, logoFrame);
    			rowView.setTag(R.id.listName, nameView);
    			rowView.setTag(R.id.listNumber, numberView);
    			rowView.setTag(R.id.listPlaylist, playlistView);
    			rowView.setTag(R.id.listTimestamp, timeView);
    			rowView.setTag(R.id.progress, progressView);
    			rowView.setTag(R.id.deleteButton, menuButton);
    		}
    		else {
            	rowView = convertView;
            	logoImage = (ImageView) rowView.getTag(R.id.listLogo);
            	logoFrame = (FrameLayout) rowView.getTag(R.id.listLogoBox);
            	nameView = (TextView) rowView.getTag(R.id.listName);
            	numberView = (TextView) rowView.getTag(R.id.listNumber);
            	playlistView = (TextView) rowView.getTag(R.id.listPlaylist);
            	timeView = (TextView) rowView.getTag(R.id.listTimestamp);
            	progressView = (ProgressBar) rowView.getTag(R.id.progress);
    			menuButton = (ImageButton) rowView.getTag(R.id.deleteButton);
            }
    		
    		// The row number passed on is one-based, so the first row shows 1.
    		bindProgramInfo(getActivity(), cursor.getString(cursor.getColumnIndex("logo")), cursor.getString(cursor.getColumnIndex("name")),
    				cursor.getString(cursor.getColumnIndex("namelow")), cursor.getString(cursor.getColumnIndex("playlistname")), nameView, logoImage,
    				numberView, playlistView, timeView, progressView, cursor.getInt(cursor.getColumnIndex("programid")), cursor.getInt(cursor.getColumnIndex("shift")), (position + 1), System.currentTimeMillis());
    		// A new listener is set on every bind because a recycled row may now show a different
    		// position.
    		menuButton.setOnClickListener(createRemoveClickListener(position));
    		
    		return rowView;
        }
		
		private View.OnClickListener createRemoveClickListener(final int position) {
			
			return new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The shared cursor may have been moved by other rows' binds since this
					// listener was created, so it is repositioned first.
					cursor.moveToPosition(position);
					
					database.openWritable();
					database.database.beginTransactionNonExclusive();
					// Replacing the group token keeps the list delimited: for group 5, .2.5.9.
					// becomes .2.9., and a channel whose groups lack .5. is left unchanged.
					database.execute("UPDATE playlist_channels SET groups = REPLACE(groups,'." + groupId + ".','.') WHERE _id = " + cursor.getInt(cursor.getColumnIndex("_id")));
					database.database.setTransactionSuccessful();
					database.database.endTransaction();
					
					// Reruns the query on loader 0. The result replaces the cursor through
					// onChannelsLoaded, so the removed channel leaves the list.
					getLoaderManager().getLoader(0).forceLoad();
				}
			};
		}
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.searchButton:
				// Arms the keyboard flag before clearOrToggleSearch runs, so a focus gain on the
				// search field shows the keyboard.
				showKeyboardOnFocus = true;
				clearOrToggleSearch(searchField);
				break;
			
			case R.id.groupButton:
				// Reuses the group list fragment registered under the tag grm, creating one only
				// when none exists, and puts it in the shared container in place of this fragment.
				groupFragment = (GroupListFragment) getFragmentManager().findFragmentByTag("grm");
				
				if (groupFragment == null) {
					groupFragment = new GroupListFragment();
				}
				
		        getFragmentManager().beginTransaction()
					.replace(R.id.frmrgn, groupFragment, "grm")
					.commit();
				break;
				
			case R.id.confirmButton:
				// Does nothing on an empty list. With search text, the task also receives the last
				// loaded cursor and a different task code.
				if (listView.getCount() != 0) {
					if (searchField.length() > 0) {
						new DatabaseTask(4, groupId, progressBar, channelCursor).execute();
					}
					else {
						new DatabaseTask(3, groupId, progressBar).execute();
					}
				}
				break;
			
	        case R.id.closeButton:
	        	// Removing this fragment without a back stack destroys it, so onDestroy then
	        	// closes the database and cursor.
	        	getFragmentManager().beginTransaction().remove(this).commit();
	        	closeDrawer();
	            break;
	    }
	}
	
	@Override
    public void afterTextChanged(Editable str) {
    	
	}

    @Override
    public void beforeTextChanged(CharSequence str, int start, int count, int after) {
    	
    }

    @Override
    public void onTextChanged(CharSequence str, int start, int before, int count) {
    	// Each keystroke swaps the icon between clear and search and reruns the query.
    	// restartLoader drops the old loader, so onCreateLoader captures the new text.
    	searchButton.setImageResource(str.length() > 0 ? R.drawable.clear : R.drawable.search);
        query = str.toString();
        getLoaderManager().restartLoader(0, null, this);
    }
    
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
    	// The keyboard opens only on a focus gain armed by the search button. Every other case,
    	// including focus loss, hides it and disarms the flag.
    	if (hasFocus && showKeyboardOnFocus) {
    		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
        	imm.showSoftInput(view, 0);
    	}
    	else {
	    	InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
		    imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
		    showKeyboardOnFocus = false;
    	}
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        if (database != null) {
        	database.close();
        }
        
        // The cursor is static, so this closes whatever the last instance loaded.
        if (channelCursor != null) {
        	channelCursor.close();
        }
        
        setSearchEnabled(true);
    }
}
