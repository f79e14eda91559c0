/*
 * Lets the user browse external storage and pick one file whose name matches a regular expression
 * passed in the arguments, then hands its path to the target fragment. listDirectory refills the
 * shared entries list with the sorted children of currentPath, and adds the parent as the first
 * entry when it is not the root. FileAdapter shows that first entry as "..". Tapping a directory
 * moves there, and tapping a file toggles selectedIndex. OK reports the selection, and Cancel
 * calls dismissWithResult.
 */
package app.channels.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velmeria.iptv.PlaylistManagerFragment;
import com.velmeria.iptv.R;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FilePickerFragment extends PlaylistManagerFragment implements AdapterView.OnItemClickListener,View.OnClickListener
{
	private TextView titleView;
	private ListView listView;
	private TextView cancelButton;
	private TextView okButton;

	private String currentPath=Environment.getExternalStorageDirectory().getPath();
	/**
	 * Cleared and refilled in place by listDirectory; each FileAdapter is built over this same
	 * list.
	 */
	private List entries=new ArrayList();

	private int selectedIndex=-1;
	/**
	 * True when the parent of the listed directory is "/", so index 0 holds a real child rather
	 * than a ".." entry.
	 */
	private boolean atRoot=false;
	private FilenameFilter fileFilter;

	private void reloadDirectory()
	{
		selectedIndex=-1;
		listDirectory(currentPath);
		listView.setAdapter(new FileAdapter(getActivity(),entries));
	}

	private void listDirectory(String sPath)
	{
		File file=new File(sPath);
		File parent=file.getParentFile();

		// listFiles returns null for a path that is not a readable directory, which is turned into
		// an empty listing.
		File[] listFiles=file.listFiles(fileFilter);
		if(listFiles==null) listFiles=new File[0];
		// File compares by path name, so folders and files are sorted together.
		Arrays.sort(listFiles);
		List fileList=Arrays.asList(listFiles);

		entries.clear();
		entries.addAll(fileList);

		// For /storage/emulated/0 the parent /storage/emulated goes in at index 0; for /storage
		// the parent is "/", so no way up is offered.
		if(!parent.getPath().equals("/"))
		{
			atRoot=false;
			entries.add(0,parent);
		}
		else
			atRoot=true;
	}

	private final class FileViewHolder
	{
		public ImageView icon;
		public TextView nameView;
	}

	/**
	 * The name is used with String.matches, which must match the whole file name.
	 */
	public static FilePickerFragment newInstance(String name)
	{
		FilePickerFragment f=new FilePickerFragment();
		Bundle args=new Bundle();
		args.putString("name",name);
		f.setArguments(args);
		return(f);
	}

	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
			case R.id.okButton:
			// OK does nothing while no file is selected.
			if(selectedIndex!=-1)
			{
				Intent intent=new Intent();
				intent.putExtra("path",listView.getItemAtPosition(selectedIndex).toString());
				// The result goes straight to the target's onActivityResult with the request code
				// it registered, and the picker then removes itself.
				getTargetFragment().onActivityResult(getTargetRequestCode(),Activity.RESULT_OK,intent);
				getFragmentManager().beginTransaction().remove(this).commit();
			}
			break;

			case R.id.cancelButton:
			dismissWithResult();
			break;
		}
	}

	@Override
	public void onCreate(Bundle b)
	{
		super.onCreate(b);
		verifySignature();

		// Without arguments fileFilter stays null, and listFiles then lists every entry.
		if(getArguments()!=null)
		{
			fileFilter=new FilenameFilter()
			{
				@Override
				public boolean accept(File dir,String filename)
				{
					// Directories always pass so the user can still navigate through them.
					String sPath=String.format("%s/%s",dir.getPath(),filename);
					File file=new File(sPath);
					if(file.isFile())
						return(file.getName().matches(getArguments().getString("name")));
					else
						return(true);
				}
			};
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle b)
	{
		View rootView=inflater.inflate(R.layout.file_view,container,false);

		titleView=rootView.findViewById(R.id.titleView);
		listView=rootView.findViewById(R.id.listView);
		cancelButton=rootView.findViewById(R.id.cancelButton);
		okButton=rootView.findViewById(R.id.okButton);

		// The tag chooses the title: "plmdlg" gets the playlist title, and any other tag gets the
		// EPG title.
		titleView.setText(getTag().equals("plmdlg")?R.string.txt_playlist_dialog_title:R.string.txt_epg_dialog_title);

		listDirectory(currentPath);
		listView.setAdapter(new FileAdapter(getActivity(),entries));

		cancelButton.setOnClickListener(this);
		okButton.setOnClickListener(this);

		listView.setOnItemClickListener(this);

		return rootView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent,View view,int pos,long id)
	{
		FileAdapter fileAdapter=(FileAdapter)listView.getAdapter();
		File file=(File)fileAdapter.getItem(pos);
		if(file.isDirectory())
		{
			currentPath=file.getPath();
			reloadDirectory();
		}
		else
		{
			// Tapping the selected file again clears the selection; the redraw reapplies the
			// checked state in getView.
			if(pos!=selectedIndex)
				selectedIndex=pos;
			else
				selectedIndex=-1;
			fileAdapter.notifyDataSetChanged();
		}
	}

	private class FileAdapter extends ArrayAdapter
	{
		@Override
		public View getView(int position,View convertView,ViewGroup parent)
		{
			View row;
			FileViewHolder holder;
			File file=(File)getItem(position);

			if(convertView==null)
			{
				holder=new FileViewHolder();

				LayoutInflater inflater=LayoutInflater.from(getContext());
				row=inflater.inflate(R.layout.file_item,parent,false);
				holder.icon=row.findViewById(R.id.fileIcon);
				holder.nameView=row.findViewById(R.id.nameView);
				row.setTag(holder);
			}
			else
			{
				row=convertView;
				holder=(FileViewHolder)convertView.getTag();
			}

			// At the root every row shows its own name; elsewhere row 0 is the parent and reads
			// "..".
			if(holder!=null)
			{
				// Show Parent Directory on 1st entry
				holder.nameView.setText(
					atRoot?file.getName():position==0?"..":file.getName());
				if(file.isDirectory())
					holder.icon.setImageResource(R.drawable.ic_folder);
				else
				{
					holder.icon.setImageResource(R.drawable.ic_playlist);

					// Rebind selected item on list redraw
					if(selectedIndex==(position))
						listView.setItemChecked(selectedIndex,true);
				}
			}

			return(row);
		}

		private FileAdapter(Context context,List objects)
		{
			super(context,R.layout.file_item,objects);
		}
	}
}
