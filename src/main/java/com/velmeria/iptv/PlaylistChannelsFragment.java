/*
 * Shows the channels of one playlist in a searchable list and lets the user add, edit, delete and
 * refresh them while keeping the player on a channel that still exists. Loader 0 runs a
 * ChannelLoader query filtered by shownPlaylistId and searchText. Each result goes through
 * onChannelsLoaded, which finds the current channel's row and, when an add, delete or refresh has
 * set reloadPending, moves playback to a neighbour or stops it. ChannelAdapter binds the rows and
 * builds per-row edit and delete listeners from the row position. The database is opened in
 * onCreate and closed in onDestroy.
 */
package com.velmeria.iptv;

import android.app.Activity;
import android.app.FragmentTransaction;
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
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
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

public class PlaylistChannelsFragment extends PlaylistManagerFragment
	implements
		LoaderManager.LoaderCallbacks,
		OnClickListener,
		OnFocusChangeListener,
		TextWatcher
{
	private static Cursor cachedCursor = null;
	
	private ProgressBar progressBar;
	private ImageView backIcon;
	private TextView titleView;
	private ImageView searchIcon;
	private EditText searchField;
	private ListView channelList;
		
	private LinearLayout playlistsButton;
	private LinearLayout addChannelButton;
	private LinearLayout refreshButton;
	private LinearLayout closeButton;
	
	private PlaylistListFragment playlistFragment = null;
	private ItemEditorFragment channelEditFragment = null;
	/**
	 * Read from the "id" argument and 0 when none is given; it is the loader's filter and the
	 * parent id for a new channel.
	 */
	private int shownPlaylistId = 0;
	
	private boolean keyboardRequested = false;  
	
	private IptvDatabase database = null;
	private ChannelAdapter adapter = null;
	/**
	 * Holds the lookup query only while onChannelsLoaded runs.
	 */
	private Cursor cursor = null;
	/**
	 * Starts empty, so the first load matches every name through LIKE '%%'.
	 */
	private String searchText = "";
	private int matchCount = -1;
	/**
	 * Row of the current channel in the last lookup; when that channel disappears, this picks its
	 * neighbour.
	 */
	private int selectedPosition = -1;
	/**
	 * Set by add, refresh and delete so the next delivery may switch or stop the playing channel.
	 */
	private boolean reloadPending = false;	

	/**
	 * The id is read back in onCreate as shownPlaylistId.
	 */
	public static PlaylistChannelsFragment newInstance (int id)
	{
		PlaylistChannelsFragment fragment = new PlaylistChannelsFragment();
		Bundle args = new Bundle();
		args.putInt("id", id);
		fragment.setArguments(args);
		return fragment;
	}
	
	/**
	 * Runs on every loader delivery. Without a pending reload it only records the current
	 * channel's row; with one it may change what plays and then clears the flag.
	 */
	public void onChannelsLoaded (Loader loader, Cursor data)
	{
		int position;
		
		// This query covers every channel in the active playlists, not just the filtered loader
		// result, and is used only to locate the current channel's row.
		cursor = database.rawQuery ("SELECT ch._id,ch.url FROM playlist_channels ch LEFT JOIN playlist_manager plm WHERE plm.active = 1 AND ch.playlistid = plm._id ORDER BY ch.name ASC");
		
		// The same result goes into both position and matchCount. The existing comment below
		// treats -1 as the current channel not being found.
		position = matchCount = findActiveRow (cursor, false);
		
		if (reloadPending)
		{
			// The current channel is no longer in the active playlists: switch to a neighbouring one or stop playback
			if (position == -1)
			{
				if (cursor.getCount() > 0)
				{
					// Clamps the remembered row into [0, count-1]. With 5 rows, selectedPosition 7
					// becomes 4, and -1 becomes 0.
					if (cursor.getCount() <= selectedPosition + 1)
						selectedPosition = cursor.getCount() - 1;
					
					if (selectedPosition < 0)
						selectedPosition = 0;
				
					// The neighbouring row becomes the new current channel, is saved as
					// "channelid", and plays at once.
					cursor.moveToPosition (selectedPosition);
		            getMainActivity()._channelId = cursor.getInt (cursor.getColumnIndex ("_id"));
					saveIntSetting ("channelid", getMainActivity()._channelId);	
					getMainActivity()._playerFragment.play (database.resolveUrl (cursor.getString (cursor.getColumnIndex ("url"))), true);
				}
				else
				{
					// With no channels left, the current URL is cleared and playback stops.
					getMainActivity()._isActiveStarted = true;
					getMainActivity()._currentUrl = "";						
					getMainActivity()._playerFragment.stopPlayback (true);
				}
			}
	
			// The flag is cleared whether or not the channel changed, so only the first load after
			// an add, delete or refresh can switch channels.
			reloadPending = false;
		}
		else
			selectedPosition = position;
						
		// The lookup cursor is closed before the loader's data is handed to the adapter. The
		// adapter never sees it.
		cursor.close();
		// Kept in the static field once delivered, so refresh can pass it to DatabaseTask and
		// onDestroy can close it.
		adapter.swapCursor (cachedCursor = data);

		// Hides the progress bar and shows the list once data is in.
		animateLoading (channelList, progressBar, false);
	}

	@Override   
	public void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult (requestCode, resultCode, data);
		
		// On RESULT_OK, the view disabled when the editor opened is re-enabled and the list
		// reloaded.
		if (resultCode == Activity.RESULT_OK)
		{
			setEnabledRecursive (getView(), true);
			getLoaderManager().restartLoader  (0, null, this);
		}
	}
	
	@Override  
	public void onClick (View v)
	{
		FragmentTransaction transaction;
		
		switch (v.getId())
		{
			case R.id.pllists:
				// An existing "plm" fragment is reused so only one playlist list exists; replace
				// swaps out whatever the frmrgn container holds.
				playlistFragment = (PlaylistListFragment) getFragmentManager().findFragmentByTag ("plm");
					
				if (playlistFragment == null)
					playlistFragment = new PlaylistListFragment();
				
				getFragmentManager().beginTransaction()
				.replace (R.id.frmrgn, playlistFragment, "plm")
				.commit();

				break;
				
			case R.id.chadd:
				channelEditFragment = (ItemEditorFragment) getFragmentManager().findFragmentByTag ("chadd");
				
				// A new channel starts with an empty name and the id of the playlist this list
				// shows.
				if (channelEditFragment == null)
					channelEditFragment = ItemEditorFragment.newInstance ("", shownPlaylistId);
				
				transaction =	getFragmentManager().beginTransaction();
				
				// add, not replace, keeps this list under the editor, which is why its view is
				// disabled right after.
				transaction.add (R.id.frmrgn, channelEditFragment, "chadd");
				transaction.commit();

				setEnabledRecursive (getView(), false);
				// Makes this fragment the editor's target with request code 0, so the editor can
				// report back here.
				channelEditFragment.setTargetFragment (this, 0);
				// Set so that the next load can switch channels if the playing one no longer
				// appears.
				reloadPending = true;
				break;
				
			case R.id.refresh:
				// Refresh does nothing while the list is empty. A non-empty search field sends the
				// last loader cursor instead of the playlist id.
				if (channelList.getCount() != 0)
				{
					reloadPending = true;
					
				    if (searchField.length() > 0)
				    	new DatabaseTask (11, progressBar, cachedCursor).execute();
				    else new DatabaseTask (10, shownPlaylistId, progressBar).execute();
				}
				
				break;
				
			case R.id.search:
				// Lets onFocusChange show the keyboard only when focus follows a tap on the search
				// icon.
				keyboardRequested = true;
				clearOrToggleSearch (searchField);
				break;
				
			case R.id.cancel:
				// Removing this fragment leads to onDestroy, which closes the database and turns
				// search back on.
				getFragmentManager().beginTransaction().remove (this).commit();
				closeDrawer();				
				break;
		}
	}	

	@Override 
	public void onCreate (Bundle state)
	{
		super.onCreate (state);

		verifySignature();
		// Paired with setSearchEnabled(true) in onDestroy, so search stays off while this fragment
		// exists.
		setSearchEnabled (false);
		
		if (getArguments() != null)
			shownPlaylistId = getArguments().getInt ("id");

		// The database is opened for reading before initLoader, because the loader queries through
		// this same object.
		database = new IptvDatabase (getActivity());
		setDatabase (database);
		database.openReadable();
				
		// Loader id 0 is the only one used here. Restarts and forceLoad below all refer to it.
		getLoaderManager().initLoader  (0, null, this);
    }
	
	@Override  
	public Loader onCreateLoader (int id, Bundle args)
	{
		// id and args are ignored; each loader captures shownPlaylistId and searchText as they are
		// at creation time.
		return new ChannelLoader (getActivity(), shownPlaylistId, searchText, database);
	}
	
	@Override  
	public View onCreateView (LayoutInflater inflater, ViewGroup container,	Bundle state)
	{
		View view = inflater.inflate (R.layout.ui_list, container, false);
		
		backIcon = (ImageView) view.findViewById (R.id.back);
		titleView = (TextView) view.findViewById (R.id.title);
		searchIcon = (ImageView) view.findViewById (R.id.search);
		searchField = (EditText) view.findViewById (R.id.filter);
		channelList = (ListView) view.findViewById (R.id.list);
		
		playlistsButton = (LinearLayout) view.findViewById (R.id.pllists);		
		addChannelButton = (LinearLayout) view.findViewById (R.id.chadd);
		refreshButton = (LinearLayout) view.findViewById (R.id.refresh);
		closeButton = (LinearLayout) view.findViewById (R.id.cancel);
		
		progressBar = (ProgressBar) view.findViewById (R.id.loading);
		
		// Only this list shows the playlists, add and refresh buttons, and its back icon is the
		// close icon.
		playlistsButton.setVisibility (View.VISIBLE);		
    	addChannelButton.setVisibility (View.VISIBLE);
		refreshButton.setVisibility (View.VISIBLE);
        backIcon.setImageResource (R.mipmap.icon_close);
		titleView.setText (R.string.channel_label);
		
		// Shows the progress bar until the first load finishes.
		animateLoading (channelList, progressBar, true);

		// Starts with no cursor and empty column mappings, because getView binds every row itself.
		adapter = new ChannelAdapter (getActivity(), R.layout.ui_item, null, new String[0], new int[0]);
		channelList.setAdapter (adapter);		
			
		// All of these clicks go to onClick, which switches on the view id.
		searchIcon.setOnClickListener (this);
		playlistsButton.setOnClickListener (this);
		addChannelButton.setOnClickListener (this);
		refreshButton.setOnClickListener (this);
		closeButton.setOnClickListener (this);
		searchField.setOnFocusChangeListener (this);
		searchField.addTextChangedListener (this);
		
        return view;
	}	
	
	@Override  
	public void onDestroy()
	{
		super.onDestroy();
			
		if (database != null)
			database.close();
		
		// cachedCursor is static and holds the last cursor delivered by any ChannelLoader. It is
		// closed here along with the database.
		if (cachedCursor != null)
			cachedCursor.close();

		setSearchEnabled (true);
	}

    @Override
    public void onFocusChange (View v, boolean hasFocus)
    {
    	// Any other focus change, including gaining focus without a tap on the search icon, hides
    	// the keyboard and clears the request, so every show needs a fresh tap.
    	if (hasFocus && keyboardRequested)
    	{
		    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService (Context.INPUT_METHOD_SERVICE);
		    imm.showSoftInput (v, 0);
    	}
    	else
        {
		    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow (searchField.getWindowToken(), 0);
            keyboardRequested = false;
        }
    }
	 
	@Override  
	public void onLoadFinished (Loader cursorLoader, Object data)
	{		
		onChannelsLoaded (cursorLoader, (Cursor) data);  
	}
	
	@Override  
	public void onLoaderReset (Loader cursorLoader)
	{
		// Drops the adapter's cursor and hides the progress bar when the loader's data is reset.
		adapter.swapCursor (null);
		animateLoading (channelList, progressBar, false);
	}
	
	@Override
	public void onTextChanged (CharSequence s, int start, int before, int count)
	{
		// The icon shows cancel while there is text and search while the field is empty.
		searchIcon.setImageResource (s.length() > 0 ? R.mipmap.icon_cancel : R.mipmap.icon_search);
		searchText = s.toString();
		// Every keystroke restarts the loader, and onCreateLoader passes the new searchText into a
		// fresh ChannelLoader.
		getLoaderManager().restartLoader  (0, null, this);
	}
	
	@Override
	public void afterTextChanged (Editable editable)
	{ }
	
	@Override
	public void beforeTextChanged (CharSequence s, int start, int count, int after)
	{ }

	/**
	 * Replaces getView entirely and reuses row views through RowHolder tags.
	 */
	private class ChannelAdapter extends SimpleCursorAdapter
	{
		private final class RowHolder
		{
			LinearLayout rowView;
			FrameLayout overlayFrame;
			ProgressBar rowProgress;
			TextView titleText, subtitleText, timeText, numberText;
			ImageView logoView;
			ImageButton editButton, deleteButton;			
		}

		private LayoutInflater inflater;
		private int layoutRes;
		/**
		 * Shadows the fragment's cursor field; inside the adapter, cursor means the adapter's
		 * current data.
		 */
		private Cursor cursor = null;
		
		private ChannelAdapter (Context context, int layout, Cursor c, String[] from, int[] to)
		{
			// Flags 0 register no content observer, so changes reach the list only through a new
			// cursor from the loader.
			super (context, layout, c, from, to, 0);

			layoutRes = layout;
			inflater = (LayoutInflater) context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * position is captured when the row is bound, and the click reads the _id of that row from
		 * the adapter cursor.
		 */
		private OnClickListener createDeleteListener (final int position)
		{
			return (new OnClickListener ()
			{
				public void onClick (View v)
				{
					// Relies on the row at this position still matching the one shown when the
					// listener was attached.
					cursor.moveToPosition (position);
					// The database is switched to writable just before the delete.
					database.openWritable();
					// The delete runs inside a transaction and commits only after execute returns.
					database.database.beginTransactionNonExclusive();
					database.execute ("DELETE FROM playlist_channels WHERE _id = " + cursor.getInt (cursor.getColumnIndex ("_id")));
					database.database.setTransactionSuccessful();
					database.database.endTransaction();
					// A forced reload with reloadPending set lets onChannelsLoaded move playback
					// off the deleted channel.
					reloadPending = true;
					getLoaderManager().getLoader (0).forceLoad();
				} 
			});
		}
		
		/**
		 * Opens the rename editor with the row's name and _id, reusing a "chren" fragment if one
		 * exists.
		 */
		private OnClickListener createEditListener (final int position)
		{
			return (new OnClickListener ()
			{
				public void onClick (View v)
				{
					FragmentTransaction transaction;
					
					cursor.moveToPosition (position);
					channelEditFragment = (ItemEditorFragment) getFragmentManager().findFragmentByTag ("chren");
					
					// A reused editor keeps the name and id it was created with, not the ones from
					// the row just tapped.
					if (channelEditFragment == null)
						channelEditFragment = ItemEditorFragment.newInstance (cursor.getString (cursor.getColumnIndex ("name")), cursor.getInt (cursor.getColumnIndex ("_id")));
					
					transaction =	getFragmentManager().beginTransaction();
					
					transaction.add (R.id.frmrgn, channelEditFragment, "chren");
					transaction.commit();

					// The editor reports to the fragment tagged "plshow", not to this one, so that
					// fragment must be present when a row is edited.
					setEnabledRecursive (getFragmentManager().findFragmentByTag ("plshow").getView(), false);				
					channelEditFragment.setTargetFragment (getFragmentManager().findFragmentByTag ("plshow"), 0);
				} 
			});
		}
		
		public View getView (int position, View view, ViewGroup parent)
		{
			RowHolder holder;
			
			// The field is refreshed on every row bind so the click listeners act on the adapter's
			// current cursor.
			cursor = getCursor();
			cursor.moveToPosition (position);
			
			// A new row view gets a holder whose child views are looked up once; recycled rows
			// reuse it through the tag.
			if (view == null)
			{
				view = inflater.inflate (layoutRes, parent, false);
				holder = new RowHolder();
				holder.rowView = (LinearLayout) view.findViewById (R.id.row);
				holder.overlayFrame = (FrameLayout) view.findViewById (R.id.shading);
				holder.titleText = (TextView) view.findViewById (R.id.itemtitle);
				holder.logoView = (ImageView) view.findViewById (R.id.itemicon);
				holder.subtitleText = (TextView) view.findViewById (R.id.itemsubtitle);
				holder.timeText = (TextView) view.findViewById (R.id.currenttime);
				holder.numberText = (TextView) view.findViewById (R.id.channelnumber);
				holder.editButton = (ImageButton) view.findViewById (R.id.edit);
				holder.deleteButton = (ImageButton) view.findViewById (R.id.delete);
				holder.rowProgress = (ProgressBar) view.findViewById (R.id.loading);				
				// These one-time settings are applied only when the row view is created.
				holder.rowView.setBackgroundResource (0);
				holder.overlayFrame.setVisibility (View.VISIBLE);
				holder.editButton.setVisibility (View.VISIBLE);
				view.setTag (holder);
			}
			else holder = (RowHolder) view.getTag();
			
			// position + 1 gives a 1-based row number: row 0 is shown as 1.
			PlaylistChannelsFragment.this.bindProgramInfo (getActivity(), cursor.getString (cursor.getColumnIndex ("logo")), cursor.getString (cursor.getColumnIndex ("name")),
				cursor.getString (cursor.getColumnIndex ("namelow")), "", holder.titleText, holder.logoView, holder.subtitleText, holder.timeText, holder.numberText,
				holder.rowProgress, cursor.getInt (cursor.getColumnIndex ("programid")), cursor.getInt (cursor.getColumnIndex ("shift")), position + 1,
				System.currentTimeMillis()
			);

			// Listeners are replaced on every bind, because a recycled row may now stand for
			// another position.
			holder.editButton.setOnClickListener (createEditListener (position));			
			holder.deleteButton.setOnClickListener (createDeleteListener (position));		
			
	    	return (view);
	    }		
	}		
	
	/**
	 * Static, so it holds no reference to the fragment; its filter and database come in as
	 * constructor values.
	 */
	private static class ChannelLoader
	extends CursorLoader
	{
		int playlistId = 0;
		String searchText = "";
		IptvDatabase database = null;
		
		public ChannelLoader (Context context, int id, String text, IptvDatabase db)
		{
			super (context);
			playlistId = id;
			searchText = text;
			database = db;
		}

		@Override
		public Cursor loadInBackground()
		{
			// Quotes in the search text are doubled so they stay inside the SQL string literal
			return database.rawQuery ("SELECT ch._id,ch.logo,ch.name,ch.url,ch.namelow,ch.shift,prm._id as programid FROM playlist_channels ch LEFT JOIN program_manager prm ON prm.active = 1 WHERE ch.playlistid = " +
				playlistId + " AND ch.namelow LIKE '%"  + searchText.toLowerCase().replace ("'", "''") + "%' ORDER BY " +	"ch.name ASC"
			);
		}
	}
}
