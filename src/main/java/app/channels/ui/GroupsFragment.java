/*
 * Lists channel groups whose lowercase name contains the search text, each with its count of
 * channels in active playlists, and opens ChannelsFragment for the group tapped. Loader 0 is a
 * GroupLoader built with the current query and restarted on each text change. Its cursor goes
 * through bindCursor into GroupAdapter. A tap stores the group id on the main activity and under
 * "groupid" before replacing the view, because ChannelsFragment reads that id for its title and
 * loader. The toolbar icons switch to the all-channels or favourites lists.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.velmeria.iptv.IptvDatabase;
import com.velmeria.iptv.PlaylistManagerFragment;
import com.velmeria.iptv.R;

public class GroupsFragment extends PlaylistManagerFragment
	implements
		LoaderManager.LoaderCallbacks,
		View.OnClickListener,
		TextWatcher,
		View.OnFocusChangeListener
{
	private TextView titleView;
	private ImageView favButton;
	private ImageView allButton;
	private ImageView searchIcon;
	private ProgressBar progressBar;
	private ListView listView;

	private AllChannelsFragment allFragment=null;
	private FavoritesFragment favFragment=null;
	private ChannelsFragment channelsFragment=null;

	private EditText searchField;
	/**
	 * Raised by the search icon. onFocusChange shows the keyboard only while it is set and clears
	 * it when hiding the keyboard.
	 */
	private boolean keyboardRequested=false;

	/**
	 * Opened in onCreate and closed in onDestroy; each GroupLoader queries this instance.
	 */
	private IptvDatabase database=null;
	private GroupAdapter adapter=null;
	private String query="";

	/**
	 * Groups have no active row, so the cursor is swapped in directly.
	 */
	public void bindCursor(Loader loader,Cursor cursor)
	{
		adapter.swapCursor(cursor);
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
		}
	}

	@Override
	public void onCreate(Bundle b)
	{
		super.onCreate(b);
		verifySignature();

		database=new IptvDatabase(getActivity());
		database.openReadable();

		getLoaderManager().initLoader(0,null,this);
	}

	@Override
	public Loader onCreateLoader(int id,Bundle bundle)
	{
		// The query is copied into the loader, so onTextChanged must restart loader 0 for a new
		// search to apply.
		return new GroupLoader(getActivity(),query,database);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle b)
	{
		View rootView=inflater.inflate(R.layout.group_view,container,false);

		favButton=rootView.findViewById(R.id.favIcon);
		allButton=rootView.findViewById(R.id.allIcon);
		titleView=rootView.findViewById(R.id.titleView);
		searchIcon=rootView.findViewById(R.id.searchIcon);
		searchField=rootView.findViewById(R.id.searchField);
		listView=rootView.findViewById(R.id.listView);
		progressBar=rootView.findViewById(R.id.progressBar);
		titleView.setText(R.string.txt_group_list);

		animateLoading(listView,progressBar,true);

		// Empty from/to arrays: getView writes each row itself, and rows appear after the first
		// load.
		adapter=new GroupAdapter(getActivity(),R.layout.group_item,null,new String[]{},new int[]{});
		listView.setAdapter(adapter);

		searchIcon.setOnClickListener(this);
		favButton.setOnClickListener(this);
		allButton.setOnClickListener(this);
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
		if(hasFocus && keyboardRequested)
		{
			((InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(v,0);
		}
		else
		{
			((InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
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
		// Releases the adapter's reference before the loader lets go of its cursor.
		adapter.swapCursor(null);
		animateLoading(listView,progressBar,false);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Menu id 2 marks this screen, both in settings and on the activity; ChannelsFragment uses
		// 3.
		saveIntSetting("menuid",2);
		getMainActivity()._menuId=2;
	}

	@Override
	public void onTextChanged(CharSequence s,int start,int before,int count)
	{
		// Clearing the text also restarts the loader, which lists every group again.
		searchIcon.setImageResource(s.length()>0?R.drawable.ic_clear:R.drawable.ic_search);
		query=s.toString();
		getLoaderManager().restartLoader(0,null,this);
	}

	private static class GroupLoader extends CursorLoader
	{
		String query;
		IptvDatabase database;

		public GroupLoader(Context context,String query,IptvDatabase database)
		{
			super(context);

			this.query=query;
			this.database=database;
		}

		/**
		 * Joining every playlist with ON 1 and then only channels of active playlists whose groups
		 * contain .id. keeps each group listed. COUNT(ch._id) skips the nulls of unmatched joins,
		 * so a group with 3 channels in an active playlist and 2 in an inactive one shows 3, and
		 * an empty group shows 0.
		 */
		@Override
		public Cursor loadInBackground()
		{
			// Groups matching the search text, with the number of channels in active playlists
			return database.rawQuery(
				"SELECT grm._id,grm.name,COUNT(ch._id) as count FROM group_manager grm "+
				"LEFT JOIN playlist_manager plm ON 1 "+
				"LEFT JOIN playlist_channels ch ON plm.active = 1 AND ch.playlistid = plm._id AND ch.groups LIKE '%.' || grm._id || '.%' "+
				"WHERE grm.namelow LIKE '%"+query.toLowerCase().replace("'","''")+"%' GROUP BY grm._id ORDER BY grm.name");
		}
	}

	private class GroupAdapter extends SimpleCursorAdapter
	{
		private int layoutId;
		private LayoutInflater inflater;
		/**
		 * Cursor last fetched in getView; the click listener reads the tapped group's id from it.
		 */
		private Cursor cursor=null;

		@Override
		public View getView(int pos,View convertView,ViewGroup parent)
		{
			// Refetched on each call because swapCursor may have replaced it.
			cursor=getCursor();
			cursor.moveToPosition(pos);

			GroupViewHolder holder;
			if(convertView==null)
			{
				convertView=inflater.inflate(layoutId,parent,false);
				holder=new GroupViewHolder();
				holder.textView=convertView.findViewById(R.id.nameView);
				holder.progressBar=convertView.findViewById(R.id.progressBar);
				convertView.setTag(holder);
			}
			else holder=(GroupViewHolder)convertView.getTag();

			// Row text is the one-based position, name and count; the first row of group News with
			// 12 channels reads 1.News(12).
			holder.textView.setText(String.valueOf(pos+1)+"."+
				cursor.getString(cursor.getColumnIndex("name"))+
				"("+String.valueOf(cursor.getInt(cursor.getColumnIndex("count")))+")");

			return(convertView);
		}

		private final class GroupViewHolder
		{
			public TextView textView;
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

					// The id is set before the transaction because ChannelsFragment reads it when
					// it builds its view and loader.
					getMainActivity()._groupId=cursor.getInt(cursor.getColumnIndex("_id"));
					saveIntSetting("groupid",getMainActivity()._groupId);

					// Reuses a ChannelsFragment still held under tag "mgrpc" instead of creating
					// another.
					channelsFragment=(ChannelsFragment)getFragmentManager().findFragmentByTag("mgrpc");
					if(channelsFragment==null) channelsFragment=new ChannelsFragment();

					getFragmentManager().beginTransaction().replace(R.id.playerview,channelsFragment,"mgrpc").commit();
				}
			});
		}

		private GroupAdapter(Context context,int layout,Cursor cursor,String[] from,int[] to)
		{
			super(context,layout,cursor,from,to,0);

			layoutId=layout;
			inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Attached to the fragment's listView, so onCreateView must find listView before
			// building this adapter.
			listView.setOnItemClickListener(createItemClickListener());
		}
	}
}
