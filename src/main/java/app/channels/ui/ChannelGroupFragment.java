/*
 * Shows each row of group_manager with a tinted toggle telling whether the playlist_channels row
 * whose _id equals groupId belongs to that group, and flips that membership on tap. Loader 0 runs
 * the join off the main thread, and onLoadFinished hands its cursor to GroupListAdapter. A tap
 * rewrites that channel's groups string and forces loader 0 to reload, so the tints follow the new
 * data. The database opened in onCreate is closed in onDestroy, which also turns search back on.
 */
package app.channels.ui;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.velmeria.iptv.IptvDatabase;
import com.velmeria.iptv.PlaylistManagerFragment;
import com.velmeria.iptv.R;

public class ChannelGroupFragment extends PlaylistManagerFragment implements LoaderManager.LoaderCallbacks {

	private static class GroupCursorLoader extends CursorLoader {

		int groupId = 0;

		IptvDatabase database;

		public GroupCursorLoader(Context context,int groupId,IptvDatabase database){
			super(context);

			this.groupId = groupId;

			this.database = database;
		}

		@Override
		public Cursor loadInBackground() {

			Cursor cursor = null;

			// Left-joins each group to the channel whose _id equals groupId, but only when that
			// channel's groups column contains ".<group id>.". GROUP BY leaves one row per group,
			// and ch_id stays null for groups the channel is not in.
			cursor = database.rawQuery("SELECT grm.*,ch._id as ch_id FROM group_manager grm LEFT JOIN playlist_channels ch " +
					"ON ch._id = '" + groupId + "' AND ch.groups LIKE '%.' || grm._id || '.%' GROUP BY grm._id ORDER BY grm.name ASC");

			return cursor;
		}
	}

	private final class GroupListAdapter extends SimpleCursorAdapter {

		private LayoutInflater inflater;

		private int layoutRes;

		private Cursor cursor = null;

		private final class GroupItemHolder {
			TextView nameView;
			ImageButton toggleButton;
		}

		private View.OnClickListener createToggleListener(final int position){
			View.OnClickListener listener = new View.OnClickListener(){

                @Override
                public void onClick(View v) {

					// The cursor field holds whatever cursor getView last read, so the row is
					// re-selected by the position captured when this listener was made.
					cursor.moveToPosition(position);

					database.openWritable();
					
					// groups is a dot-delimited id list. With groups ".3.7.", tapping group 7
					// matches the LIKE and REPLACE turns ".7." into ".", leaving ".3."; tapping
					// group 5 appends "5.", giving ".3.7.5.".
					database.execute("UPDATE playlist_channels SET groups = CASE groups LIKE '%." + cursor.getInt(cursor.getColumnIndex("_id")) + ".%' WHEN 1 THEN REPLACE(groups,'." + cursor.getInt(cursor.getColumnIndex("_id")) + ".','.') ELSE groups || '" + cursor.getInt(cursor.getColumnIndex("_id")) + ".' END WHERE _id = '" + groupId + "'");
									
					// Reruns the query so onLoadFinished swaps in a cursor with the updated ch_id
					// values and the button tints change.
					getLoaderManager().getLoader(0).forceLoad();
										
				}
                
            };
			
			return listener;
			
		}

		@Override
		public View getView(final int position,View convertView,ViewGroup parent){
            
			cursor = getCursor();
				
            cursor.moveToPosition(position);

			GroupItemHolder itemHolder = null;

			if(convertView == null){
				convertView = inflater.inflate(layoutRes,parent,false);
				itemHolder = new GroupItemHolder();
				itemHolder.nameView = (TextView) convertView.findViewById(R.id.name);
				itemHolder.toggleButton = (ImageButton) convertView.findViewById(R.id.toggle_button);

                convertView.setTag(itemHolder);
			}
			else{
				itemHolder = (GroupItemHolder) convertView.getTag();
			}

			// Rows are labelled with a 1-based number: position 0 with name "News" shows "1.News".
			itemHolder.nameView.setText(String.valueOf(position + 1) + "." + cursor.getString(cursor.getColumnIndex("name")));

			// ch_id is nonzero only for groups the join matched, so members get one tint and all
			// other groups get the other.
			itemHolder.toggleButton.setColorFilter(cursor.getInt(cursor.getColumnIndex("ch_id")) != 0 ? 0xFF7DCD00 : 0xFFFF4F2E,PorterDuff.Mode.SRC_IN);

			// Set on every bind, because recycled rows still hold the listener from their previous
			// position.
			itemHolder.toggleButton.setOnClickListener(createToggleListener(position));

			return convertView;

		}

		private GroupListAdapter(Context context,int resource,Cursor c,String[] from,int[] to){
			super (context,resource,c,from,to,0);

			layoutRes = resource;

			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
	}

	private ImageView logoView;

	private TextView emptyText;

	private ListView channelList;

	private int groupId = 0;

	private IptvDatabase database = null;

	private GroupListAdapter adapter = null;

	@Override
	public void onDestroy(){
		super.onDestroy();

		if (database != null){
			database.close();
		}

		setSearchEnabled(true);

	}

	@Override
	public Loader onCreateLoader(int id,Bundle args){

		return new GroupCursorLoader(getActivity(),groupId,database);
	}
    
	public static ChannelGroupFragment newInstance(int groupId){

		ChannelGroupFragment channelGroupFragment = new ChannelGroupFragment();

		Bundle bundle = new Bundle();

		bundle.putInt("id",groupId);

		channelGroupFragment.setArguments(bundle);

		return channelGroupFragment;

	}

    public void swapAdapterCursor(Loader loader, Cursor cursor){
		adapter.swapCursor(cursor);
	}

	@Override
	public void onLoadFinished(Loader loader,Object data){

		swapAdapterCursor(loader,(Cursor) data);
	}

	@Override
	public void onLoaderReset(Loader loader){

		// Releases the adapter's reference to the cursor the loader is about to drop.
		adapter.swapCursor(null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		verifySignature();

		setSearchEnabled(false);

		if (getArguments() != null){
			groupId = getArguments().getInt("id");
		}

		database = new IptvDatabase(getActivity());

		database.openReadable();

		getLoaderManager().initLoader(0,null,this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState){

		View view = inflater.inflate(R.layout.layout_group_fragment,container,false);

		logoView = (ImageView) view.findViewById(R.id.logo);

		emptyText = (TextView) view.findViewById(R.id.empty_text);

		channelList = (ListView) view.findViewById(R.id.list);

		logoView.setImageResource(R.drawable.manage_playlist_group_overview);

		emptyText.setText(R.string.txt_empty_groups);

		// from and to are empty because getView binds every row itself; the cursor stays null
		// until the first load finishes.
		adapter = new GroupListAdapter(getActivity(),R.layout.adapter_group,null,new String[]{
                                       },new int[]{
                                       });

        channelList.setAdapter(adapter);
                                       
		return view;

	}

}
