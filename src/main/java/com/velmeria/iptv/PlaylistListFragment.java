/*
 * Lists playlists with their channel counts, filtered by search text. The user can open a
 * playlist's channels, toggle it on or off, rename it, delete it or add one. A CursorLoader
 * supplies the playlist rows, and each finished load also queries the channels of active playlists
 * on the UI thread. When a toggle, delete or confirm has set reloadRequested, that pass picks a
 * channel to play at the remembered position, clamped to the new count, or stops playback when
 * none remain. Rename and add editors are stacked above this fragment, which stays disabled until
 * onActivityResult sees RESULT_OK.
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

public class PlaylistListFragment extends PlaylistManagerFragment implements LoaderManager.LoaderCallbacks, View.OnClickListener, TextWatcher, View.OnFocusChangeListener {
	
	private ImageView logoView;
	private TextView titleView;
	private ImageView searchButton;
	private EditText searchField;
	private ListView listView;
	private LinearLayout addButton;
	private LinearLayout confirmButton;
	private LinearLayout closeButton;
	private ProgressBar progressBar;
	private LinearLayout optionsPanel;
	private TextView emptyText;
	private TextView closePanelButton;
	
	private IptvDatabase database;
	private PlaylistAdapter adapter = null;
	private ItemEditorFragment editFragment = null;
	private PlaylistChannelsFragment showFragment = null;
	private String query = "";
	private boolean showKeyboardOnFocus = false;
	/**
	 * Used only inside onPlaylistsLoaded and closed before that method returns.
	 */
	private Cursor currentCursor = null;
	/**
	 * Result of findActiveRow on the latest channel query. -1 is one of the cases that triggers
	 * re-selecting playback on a reload.
	 */
	private int currentIndex = -1;
	/**
	 * Channel row to play after a reload. Between reloads it follows currentIndex, and it is
	 * clamped into range before use.
	 */
	private int position = -1;
	/**
	 * Static and shared by every instance. It holds the last swapped-in playlist cursor for the
	 * confirm task and for onDestroy.
	 */
	private static Cursor playlistCursor;
	/**
	 * Set by toggle, delete and confirm so that the next finished load re-selects playback. It is
	 * cleared once that load has handled it.
	 */
	private boolean reloadRequested = false;
	/**
	 * Id of a playlist just switched on by the toggle, or -1 after one was switched off.
	 */
	private int activeId = -1;
	
	@Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        
        verifySignature();
        setSearchEnabled(false);
        
        database = new IptvDatabase(getActivity());
        setDatabase(database);
        // Opened before initLoader, because onCreateLoader and onPlaylistsLoaded both query this
        // same instance.
        database.openReadable();
        
        // initLoader reuses loader 0 if it exists. Search, rename and add results go through
        // restartLoader instead.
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
		addButton = (LinearLayout) view.findViewById(R.id.addButton);
		confirmButton = (LinearLayout) view.findViewById(R.id.confirmButton);
		closeButton = (LinearLayout) view.findViewById(R.id.closeButton);
		progressBar = (ProgressBar) view.findViewById(R.id.progress);
		optionsPanel = (LinearLayout) view.findViewById(R.id.options_panel);
		emptyText = (TextView) view.findViewById(R.id.emptyText);
		closePanelButton = (TextView) view.findViewById(R.id.option7);
		
		addButton.setVisibility(View.VISIBLE);
		confirmButton.setVisibility(View.VISIBLE);
		
		logoView.setImageResource(R.drawable.playlist);
		titleView.setText(R.string.playlist_list);
		emptyText.setText(R.string.please_playlist);
		animateLoading(listView, progressBar, true);
		
		// The adapter constructor installs the item click listener on listView, so listView must
		// already be found when this line runs.
		adapter = new PlaylistAdapter(getActivity(), R.layout.listview, null, new String[] {}, new int[] {});
		listView.setAdapter(adapter);
		
		searchButton.setOnClickListener(this);
		addButton.setOnClickListener(this);
		confirmButton.setOnClickListener(this);
		closePanelButton.setOnClickListener(this);
		closeButton.setOnClickListener(this);
		searchField.setOnFocusChangeListener(this);
		searchField.addTextChangedListener(this);
		
		return view;
    }
	
	@Override
    public Loader onCreateLoader(int id, Bundle args) {
    	return new PlaylistLoader(getActivity(), query, database);
    }
	
	@Override
	public void onLoadFinished(Loader loader, Object data) {
		onPlaylistsLoaded(loader, (Cursor) data);
	}
	
	public void onPlaylistsLoaded(Loader loader, Cursor cursor) {
		// Runs synchronously here, since onLoadFinished is delivered on the main thread. The WHERE
		// clause keeps only channels whose playlist is active, ordered by channel name.
		currentCursor = database.rawQuery("SELECT ch._id,ch.url,ch.playlistid FROM playlist_channels ch " +
				  						  "LEFT JOIN playlist_manager plm " +
				  						  "WHERE plm.active = 1 AND ch.playlistid = plm._id ORDER BY ch.name ASC");
		currentIndex = findActiveRow(currentCursor, true);
		
		if (reloadRequested) {
			// Playback is re-chosen only when findActiveRow gave -1 or when activeId equals the
			// inherited playlistId. Otherwise the pending reload is just cleared.
			if (currentIndex == -1 || playlistId == activeId) {
				if (currentCursor.getCount() > 0) {
					// Clamps the remembered position to the new rows. With 3 channels, 1 stays 1,
					// 5 becomes 2, and -1 stays -1 until the next line raises it to 0.
					position = currentCursor.getCount() > (position + 1) ? position : currentCursor.getCount() - 1;
					position = position >= 0 ? position : 0;
					
					currentCursor.moveToPosition(position);
					// The chosen channel id is stored on the activity and in settings before
					// playback starts from its resolved url.
					getMainActivity()._channelId = currentCursor.getInt(currentCursor.getColumnIndex("_id"));
					saveIntSetting("channelid", getMainActivity()._channelId);
					getMainActivity()._playerFragment.play(database.resolveUrl(currentCursor.getString(currentCursor.getColumnIndex("url"))), true);
				}
				else {
					// No channel in any active playlist, so the activity's current url is cleared
					// and playback stopped.
					getMainActivity()._isActiveStarted = true;
					getMainActivity()._currentUrl = "";
					getMainActivity()._playerFragment.stopPlayback(true);
				}
			}
			
			reloadRequested = false;
			// The channel cursor is needed only for this pass, so it is closed on both branches.
			currentCursor.close();
		}
		else {
			// With no reload pending, the active row index is remembered as the row a later reload
			// starts from.
			position = currentIndex;
			currentCursor.close();
		}
		
        // swapCursor leaves the replaced cursor open. The assignment keeps the new cursor
        // reachable for the confirm task and onDestroy.
        adapter.swapCursor(playlistCursor = cursor);
        animateLoading(listView, progressBar, false);
    }
	
	public void onLoaderReset(Loader loader) {
        // Detaches the cursor the loader is releasing, so the list stops reading from it.
        adapter.swapCursor(null);
        animateLoading(listView, progressBar, false);
    }
	
	private static class PlaylistLoader extends CursorLoader {
        
        String query;
        IptvDatabase database;

        public PlaylistLoader(Context context, String qr, IptvDatabase db) {
            super(context);
            
            query = qr;
            database = db;
        }
        
        @Override
        public Cursor loadInBackground() {
        	// LEFT JOIN with GROUP BY keeps playlists that have no channels, and COUNT(ch._id)
        	// skips the null join columns, so such a playlist shows count 0. The search text is
        	// lowercased to compare with namelow, and single quotes are doubled.
        	return database.rawQuery("SELECT plm._id,plm.name,plm.path,plm.date,plm.active,COUNT(ch._id) as count FROM playlist_manager plm "+
	          		   "LEFT JOIN playlist_channels ch ON ch.playlistid = plm._id " +
		 			   "WHERE plm.namelow LIKE '%" + query.toLowerCase().replace("'", "''") + "%' GROUP BY plm._id ORDER BY plm.name ASC");
        }
    }
	
	private class PlaylistAdapter extends SimpleCursorAdapter {
		
		private int layoutId;
		private LayoutInflater inflater;
		/**
		 * Last cursor from getView. The click listeners read it after repositioning it themselves.
		 */
		private Cursor cursor = null;
		/**
		 * Formats the date column as milliseconds since the epoch, which is how DateFormat.format
		 * treats a Long.
		 */
		private DateFormat dateFormat = new SimpleDateFormat("dd.MM.yy HH:mm");
		
		private PlaylistAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
    		super(context, layout, c, from, to, 0);
    		layoutId = layout;
    		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		
    		listView.setOnItemClickListener(createItemClickListener());
        }
		
		@Override
        public View getView(final int position, View convertView, ViewGroup parent) {
    		final View rowView;
    		final TextView nameView;
    		final TextView pathView;
    		final TextView dateView;
    		final ImageButton toggleButton;
    		final ImageButton renameButton;
    		final ImageButton removeButton;
    		
    		cursor = getCursor();
    		// Every column read below depends on the cursor sitting on this row. Later binds move
    		// it again.
    		cursor.moveToPosition(position);
    		
    		// Fresh rows look up and tag their views and show the toggle and rename buttons.
    		// Recycled rows reuse the tagged views and already have those buttons shown.
    		if (convertView == null) {
    			rowView = inflater.inflate(layoutId, parent, false);
    			nameView = (TextView) rowView.findViewById(R.id.listNumber);
    			pathView = (TextView) rowView.findViewById(R.id.listPlaylist);
    			dateView = (TextView) rowView.findViewById(R.id.listTimestamp);
    			toggleButton = (ImageButton) rowView.findViewById(R.id.toggleButton);
    			renameButton = (ImageButton) rowView.findViewById(R.id.menuButton);
    			removeButton = (ImageButton) rowView.findViewById(R.id.deleteButton);
    			
    			toggleButton.setVisibility(View.VISIBLE);
    			renameButton.setVisibility(View.VISIBLE);
    			
    			rowView.setTag(R.id.listNumber, nameView);
    			rowView.setTag(R.id.listPlaylist, pathView);
    			rowView.setTag(R.id.listTimestamp, dateView);
    			rowView.setTag(R.id.toggleButton, toggleButton);
    			rowView.setTag(R.id.menuButton, renameButton);
    			rowView.setTag(R.id.deleteButton, removeButton);
    		}
    		else {
    			rowView = convertView;
            	nameView = (TextView) rowView.getTag(R.id.listNumber);
            	pathView = (TextView) rowView.getTag(R.id.listPlaylist);
            	dateView = (TextView) rowView.getTag(R.id.listTimestamp);
            	toggleButton = (ImageButton) rowView.getTag(R.id.toggleButton);
            	renameButton = (ImageButton) rowView.getTag(R.id.menuButton);
            	removeButton = (ImageButton) rowView.getTag(R.id.deleteButton);
            }
    		
    		// For the third row, a playlist named News with 42 channels shows as 3.News(42).
    		nameView.setText(String.valueOf(position + 1) + "." + cursor.getString(cursor.getColumnIndex("name")) + "(" + String.valueOf(cursor.getInt(cursor.getColumnIndex("count"))) + ")");
    		pathView.setText(cursor.getString(cursor.getColumnIndex("path")));
    		dateView.setText(dateFormat.format(cursor.getLong(cursor.getColumnIndex("date"))));
    		// The toggle icon gets one tint when active is 1 and another otherwise. SRC_IN draws
    		// the colour within the icon's own shape.
    		toggleButton.setColorFilter(cursor.getInt(cursor.getColumnIndex("active")) == 1 ? 0xFF7DCD00 : 0xFFFF4F2E, PorterDuff.Mode.SRC_IN);
    		// Listeners are set again on every bind because a recycled row may now show another
    		// position.
    		toggleButton.setOnClickListener(createToggleClickListener(position));
    		renameButton.setOnClickListener(createRenameClickListener(position));
    		removeButton.setOnClickListener(createDeleteClickListener(position));
    		
    		return rowView;
        }
		
		private AdapterView.OnItemClickListener createItemClickListener() {
			return new AdapterView.OnItemClickListener() {
				
			    @Override
			    public void onItemClick(AdapterView parent, View view, int position, long id) {
			    	// Moves the cursor to the clicked row. A channel fragment for that row's _id
			    	// is created only when none is registered under plshow, and it replaces this
			    	// fragment in the container.
			    	cursor.moveToPosition(position);
			    	showFragment = (PlaylistChannelsFragment) getFragmentManager().findFragmentByTag("plshow");
	            	
	            	if (showFragment == null) {
	            		showFragment = PlaylistChannelsFragment.newInstance(cursor.getInt(cursor.getColumnIndex("_id")));
	            	}
	            	
	                getFragmentManager().beginTransaction()
	                	.replace(R.id.frmrgn, showFragment, "plshow")
	                	.commit();
			    }
			    
			};
		}
		
		private View.OnClickListener createToggleClickListener(final int position) {
			
			return new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					cursor.moveToPosition(position);
					
					database.openWritable();
					database.database.beginTransactionNonExclusive();
					// Flips active in SQL, so any value other than 1 becomes 1.
					database.execute("UPDATE playlist_manager SET active = CASE active WHEN 1 THEN 0 ELSE 1 END WHERE _id = " + cursor.getInt(cursor.getColumnIndex("_id")));
					database.database.setTransactionSuccessful();
					database.database.endTransaction();
					// The cursor still holds the value from before the update. A playlist that was
					// active yields -1, and one that was inactive yields its own _id for
					// onPlaylistsLoaded to compare.
					activeId = cursor.getInt(cursor.getColumnIndex("active")) == 1 ? -1 : cursor.getInt(cursor.getColumnIndex("_id"));
					reloadRequested = true;
					
					// Reruns loader 0. The finished load sees reloadRequested and re-selects
					// playback.
					getLoaderManager().getLoader(0).forceLoad();
				}
			};
		}
		
		private View.OnClickListener createRenameClickListener(final int position) {
			
			return new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					cursor.moveToPosition(position);
					editFragment = (ItemEditorFragment) getFragmentManager().findFragmentByTag("plmren");
					
					if (editFragment == null) {
						editFragment = ItemEditorFragment.newInstance(cursor.getString(cursor.getColumnIndex("name")), cursor.getInt(cursor.getColumnIndex("_id")));
					}
					
					// The editor is added above this fragment, not in place of it. The fragment
					// tagged plm is disabled and made the editor's target, so its onActivityResult
					// can re-enable it.
					getFragmentManager().beginTransaction().add(R.id.frmrgn, editFragment, "plmren").commit();
				    setEnabledRecursive(getFragmentManager().findFragmentByTag("plm").getView(), false);
					editFragment.setTargetFragment(getFragmentManager().findFragmentByTag("plm"), 0);
				}
			};
		}
		
		private View.OnClickListener createDeleteClickListener(final int position) {
			
			return new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					cursor.moveToPosition(position);
					// The flag is set before the task starts. The loader is not restarted here, so
					// the reload waits for the next finished load.
					reloadRequested = true;
					new DatabaseTask(7, cursor.getInt(cursor.getColumnIndex("_id")), progressBar).execute();
				}
			};
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only RESULT_OK re-enables the view and reruns the query. Any other result code leaves
		// the list disabled.
		if (resultCode == Activity.RESULT_OK) {
			setEnabledRecursive(getView(), true);
			getLoaderManager().restartLoader(0, null, this);
		}
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.searchButton:
				showKeyboardOnFocus = true;
				clearOrToggleSearch(searchField);
				break;
			
			case R.id.addButton:
				// When the hasLessThanTwoRows check passes, an add editor is stacked on top with
				// this fragment as its target. Otherwise the whole view is disabled, and only the
				// options panel is enabled and shown.
				if (hasLessThanTwoRows("playlist_manager")) {
					editFragment = (ItemEditorFragment) getFragmentManager().findFragmentByTag("plmadd");
					
					if (editFragment == null) {
						editFragment = new ItemEditorFragment();
					}
					
					getFragmentManager().beginTransaction().add(R.id.frmrgn, editFragment, "plmadd").commit();
				    setEnabledRecursive(getView(), false);
					editFragment.setTargetFragment(this, 0);
				}
				else {
					setEnabledRecursive(getView(), false);
					setEnabledRecursive(optionsPanel, true);
					optionsPanel.setVisibility(View.VISIBLE);
				}
				break;
				
			case R.id.confirmButton:
				if (listView.getCount() != 0) {
					// Marks the next finished load to re-select playback. With search text, the
					// task also receives the loaded playlist cursor and a different task code.
					reloadRequested = true;
					
					if (searchField.length() > 0) {
						new DatabaseTask(9, progressBar, playlistCursor).execute();
					}
					else {
						new DatabaseTask(8, progressBar).execute();
					}
				}
				break;
			
			case R.id.option7:
				// Undoes the state set by the options branch of the add button: the view is
				// enabled again and the panel hidden.
				setEnabledRecursive(getView(), true);
				optionsPanel.setVisibility(View.GONE);
				break;
			
	        case R.id.closeButton:
	        	// Removing this fragment without a back stack destroys it, so onDestroy closes the
	        	// database and the static cursor.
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
    	// Each keystroke swaps the icon and restarts the loader, so the new loader filters by the
    	// updated text.
    	searchButton.setImageResource(str.length() > 0 ? R.drawable.clear : R.drawable.search);
        query = str.toString();
        getLoaderManager().restartLoader(0, null, this);
    }
    
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
    	// The keyboard appears only on a focus gain armed by the search button. Every other change
    	// hides it and clears the flag.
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
        
        // Static, so this closes the cursor loaded by whichever instance swapped it in last.
        if (playlistCursor != null) {
        	playlistCursor.close();
        }
        
        setSearchEnabled(true);
    }
}
