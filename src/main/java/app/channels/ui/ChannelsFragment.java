/*
 * Shows the channels of the chosen group that belong to active playlists, narrowed by a search
 * text, and plays the channel the user taps. Loader 0 is a ChannelLoader that queries the shared
 * database in the background with the group id and query it was built with. Each keystroke stores
 * the new text and restarts that loader. The finished cursor goes through bindCursor into
 * ChannelAdapter, whose rows and click listener read the fragment's listView, database and
 * selectedPosition. So onCreate must open the database and onCreateView must find listView before
 * the adapter is built.
 */
package app.channels.ui;

import android.app.Activity;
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
 * Lists the channels of the group in getMainActivity()._groupId from active playlists, filtered by
 * name. Tapping a row plays that channel.
 */
public class ChannelsFragment extends PlaylistManagerFragment
	implements
		LoaderManager.LoaderCallbacks,
		View.OnClickListener,
		TextWatcher,
		View.OnFocusChangeListener
{
	private TextView titleView;
	private ImageView favButton;
	private ImageView allButton;
	private ImageView groupButton;
	private ImageView searchIcon;
	private ProgressBar progressBar;
	private ListView listView;

	/**
	 * Set only by a tap on the search icon. onFocusChange shows the soft keyboard only while this
	 * is true and resets it whenever it hides the keyboard.
	 */
	private boolean keyboardRequested=false;
	private EditText searchField;

	/**
	 * Opened for reading in onCreate and closed in onDestroy; every ChannelLoader queries this
	 * same instance.
	 */
	private IptvDatabase database=null;
	private ChannelAdapter adapter=null;
	/**
	 * The empty default turns the name filter into LIKE '%%', so every channel of the group is
	 * listed.
	 */
	private String query="";

	/**
	 * Row marked as active, or -1 for none; replaced by findActiveRow on each load and by each
	 * tapped row.
	 */
	private int selectedPosition=-1;

	private AllChannelsFragment allFragment=null;
	private FavoritesFragment favFragment=null;
	private GroupsFragment groupFragment=null;

	/**
	 * The active row is found before swapCursor so that getView, which reads selectedPosition
	 * while drawing, checks the right row; the list scrolls only when a row was found.
	 */
	public void bindCursor(Loader loader,Cursor cursor)
	{
		// Find and set active row
		selectedPosition=findActiveRow(cursor,false);

		adapter.swapCursor(cursor);

		if(selectedPosition!=-1) listView.setSelection(selectedPosition);

		animateLoading(listView,progressBar,false);
	}

	@Override
	public void afterTextChanged(Editable e)
	{
	}

	@Override
	public void beforeTextChanged(CharSequence s,int start,int count,int after)
	{
	}

	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
			case R.id.searchIcon:
			// Raised before clearOrToggleSearch so that, if the search field then gains focus,
			// onFocusChange shows the keyboard instead of hiding it.
			keyboardRequested=true;
			clearOrToggleSearch(searchField);
			break;

			case R.id.allIcon:
			allFragment=(AllChannelsFragment)getFragmentManager().findFragmentByTag("mall");
			if(allFragment==null) allFragment=new AllChannelsFragment();
			getFragmentManager().beginTransaction().replace(R.id.playerview,allFragment,"mall").commit();
			break;

			case R.id.favIcon:
			favFragment=(FavoritesFragment)getFragmentManager().findFragmentByTag("mfav");
			if(favFragment==null) favFragment=new FavoritesFragment();
			getFragmentManager().beginTransaction().replace(R.id.playerview,favFragment,"mfav").commit();
			break;

			case R.id.groupIcon:
			// Resets the chosen group to 0, both on the activity and in the saved "groupid"
			// setting, before the group list takes over the view.
			getMainActivity()._groupId=0;
			saveIntSetting("groupid",getMainActivity()._groupId);

			groupFragment=(GroupsFragment)getFragmentManager().findFragmentByTag("mgrp");
			if(groupFragment==null) groupFragment=new GroupsFragment();
			getFragmentManager().beginTransaction().replace(R.id.playerview,groupFragment,"mgrp").commit();
			break;
		}
	}

	@Override
	public void onCreate(Bundle b)
	{
		super.onCreate(b);
		verifySignature();

		database=new IptvDatabase(getActivity());
		setDatabase(database);
		database.openReadable();

		getLoaderManager().initLoader(0,null,this);
	}

	@Override
	public Loader onCreateLoader(int id,Bundle bundle)
	{
		// Group id and query are copied into the loader now, so a new search only takes effect
		// through restartLoader, which calls this again.
		return new ChannelLoader(getActivity(),getMainActivity()._groupId,query,database);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle b)
	{
		View rootView=inflater.inflate(R.layout.group_view,container,false);

		favButton=rootView.findViewById(R.id.favIcon);
		allButton=rootView.findViewById(R.id.allIcon);
		titleView=rootView.findViewById(R.id.titleView);
		groupButton=rootView.findViewById(R.id.groupIcon);
		searchIcon=rootView.findViewById(R.id.searchIcon);
		searchField=rootView.findViewById(R.id.searchField);
		listView=rootView.findViewById(R.id.listView);
		progressBar=rootView.findViewById(R.id.progressBar);

			Cursor cursor=database.rawQuery("SELECT name FROM group_manager WHERE _id = "+getMainActivity()._groupId+" LIKE 1");
			cursor.moveToFirst();
			titleView.setText(cursor.getString(cursor.getColumnIndex("name")));
			cursor.close();

		groupButton.setVisibility(View.VISIBLE);

		animateLoading(listView,progressBar,true);

		// Empty from/to arrays and a null cursor: getView fills each row by hand, and rows appear
		// only once the first load swaps a cursor in.
		adapter=new ChannelAdapter(getActivity(),R.layout.channel_item,null,new String[]{},new int[]{});
		listView.setAdapter(adapter);

		searchIcon.setOnClickListener(this);
		favButton.setOnClickListener(this);
		allButton.setOnClickListener(this);
		groupButton.setOnClickListener(this);
		searchField.setOnFocusChangeListener(this);
		searchField.addTextChangedListener(this);

		return rootView;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		if(database!=null) database.close();
	}

	@Override
	public void onFocusChange(View v,boolean hasFocus)
	{
		// The keyboard appears only when focus arrives after a search-icon tap; losing focus, or
		// gaining it any other way, hides it and clears the request.
		if(hasFocus && keyboardRequested)
		{
			((InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE)).showSoftInput(v,0);
		}
		else
		{
			((InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(searchField.getWindowToken(),0);
			keyboardRequested=false;
		}
	}

	@Override
	public void onLoadFinished(Loader loader,Object cursor)
	{
		bindCursor(loader,(Cursor)cursor);
	}

	@Override
	public void onLoaderReset(Loader loader)
	{
		// Drops the adapter's reference so no row is drawn from a cursor the loader is releasing.
		adapter.swapCursor(null);
		animateLoading(listView,progressBar,false);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	
		saveIntSetting("menuid",3);
		getMainActivity()._menuId=3;
	}

	@Override
	public void onTextChanged(CharSequence s,int start,int before,int count)
	{
		// Every change, clearing included, restarts loader 0, so the list is queried again on each
		// keystroke.
		searchIcon.setImageResource(s.length()>0?R.drawable.ic_clear:R.drawable.ic_search);
		query=s.toString();
		getLoaderManager().restartLoader(0,null,this);
	}

	private static class ChannelLoader extends CursorLoader
	{
		String query;
		int groupId;
		IptvDatabase database;

		public ChannelLoader(Context context,int groupId,String query,IptvDatabase database)
		{
			super(context);

			this.groupId=groupId;
			this.query=query;
			this.database=database;
		}

		@Override
		public Cursor loadInBackground()
		{
			// Groups are stored as dot-wrapped ids, so for group 5 the pattern '%.5.%' matches .5.
			// but not .15. on its own. The search text is lowercased and its single quotes are
			// doubled to stay inside the SQL literal, so Rock'n becomes rock''n, matched anywhere
			// in namelow.
			return database.rawQuery("SELECT ch._id,ch.logo,ch.name,ch.namelow,ch.url,ch.shift,"+
				"prm._id as programid,plm.name as playlistname "+
				"FROM playlist_channels ch "+
				"LEFT JOIN program_manager prm ON prm.active = 1 "+
				"LEFT JOIN playlist_manager plm ON ch.playlistid = plm._id "+
				"WHERE plm.active = 1 AND ch.groups LIKE '%."+groupId+".%' AND ch.namelow LIKE '%"+query.toLowerCase().replace("'","''")+"%' "+
				"ORDER BY ch.name ASC");
		}
	}

	private class ChannelAdapter extends SimpleCursorAdapter
	{
		private int layoutId;
		private LayoutInflater inflater;
		/**
		 * Cursor last fetched in getView; the click listener moves this same cursor to the tapped
		 * row.
		 */
		private Cursor cursor=null;

		@Override
		public View getView(int pos,View convertView,ViewGroup parent)
		{
			// Fetched anew on each call because swapCursor may have replaced it.
			cursor=getCursor();
			cursor.moveToPosition(pos);

			ChannelViewHolder holder;
			if(convertView==null)
			{
				convertView=inflater.inflate(layoutId,parent,false);
				holder=new ChannelViewHolder();
				holder.container=convertView.findViewById(R.id.container);
				holder.programView=convertView.findViewById(R.id.programView);
				holder.nameView=convertView.findViewById(R.id.nameView);
				holder.logoView=convertView.findViewById(R.id.logoView);
				holder.timeView=convertView.findViewById(R.id.timeView);
				holder.playlistView=convertView.findViewById(R.id.playlistView);
				holder.progressBar=convertView.findViewById(R.id.progressBar);
				holder.container.setVisibility(View.VISIBLE);
				convertView.setTag(holder);
			}
			else holder=(ChannelViewHolder)convertView.getTag();

			// Recycled row views keep no checked state, so each row is checked only if it is the
			// active one.
			listView.setItemChecked(pos,selectedPosition==pos);

			bindProgramInfo(getActivity(),
				cursor.getString(cursor.getColumnIndex("logo")),
				cursor.getString(cursor.getColumnIndex("name")),
				cursor.getString(cursor.getColumnIndex("namelow")),
				cursor.getString(cursor.getColumnIndex("playlistname")),
				holder.programView,
				holder.logoView,
				holder.nameView,
				holder.timeView,
				holder.playlistView,
				holder.progressBar,
				cursor.getInt(cursor.getColumnIndex("programid")),
				cursor.getInt(cursor.getColumnIndex("shift")),
				pos+1,
				System.currentTimeMillis());

			if(selectedPosition==pos) selectNextItem(selectedPosition,listView.getCount(),cursor);

			return(convertView);
		}

		private final class ChannelViewHolder
		{
			public FrameLayout container;
			public TextView programView;
			public ImageView logoView;
			public TextView nameView;
			public TextView playlistView;
			public TextView timeView;
			public ProgressBar progressBar;
		}

		private AdapterView.OnItemClickListener createItemClickListener()
		{
			return(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent,View view,int pos,long id)
				{
					cursor.moveToPosition(pos);

					// Save Current Channel ID
					getMainActivity()._channelId=cursor.getInt(cursor.getColumnIndex("_id"));
					saveIntSetting("channelid",getMainActivity()._channelId);

					getMainActivity()._playerFragment.play(
						database.resolveUrl(cursor.getString(cursor.getColumnIndex("url"))),true);
					// Unchecks the old row unless it was tapped again. With row 2 selected, a tap
					// on 5 unchecks 2 and selectedPosition becomes 5; a second tap on 5 keeps it
					// checked.
					listView.setItemChecked(selectedPosition,selectedPosition==pos);

					// Remember the selected position
					selectedPosition=pos;
				}
			});
		}

		private ChannelAdapter(Context context,int layout,Cursor cursor,String[] from,int[] to)
		{
			super(context,layout,cursor,from,to,0);

			layoutId=layout;
			inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Needs the fragment's listView to be found already, because the listener is attached
			// here.
			listView.setOnItemClickListener(createItemClickListener());
		}
	}
}
