/*
 * Lets the user browse writable storage volumes, tick files and share the ticked files with
 * another app. onAttach keeps the host activity, and onCreateView inflates the views and wires the
 * up button. onActivityCreated then finds the storage roots, lists the first root and wires the
 * row click, long-click, search and spinner listeners. allFiles holds the sorted listing of
 * currentDir, and filteredFiles holds the search matches drawn from it. selectedFiles is the
 * activity's fileList, so selections survive changes of folder. Entering a folder pushes a value
 * onto scrollPositions, and the up button pops it.
 */
package quavero.appshare;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class FileBrowserFragment extends Fragment implements ShareControl 
{	
	Spinner storageSpinner;
	
	EditText searchBox;
	
	ImageButton upButton;
	
	ListView fileList;

	TextView emptyText;
	
	FileBrowserAdapter fileAdapter;
	
	/**
	 * Sorted listing of currentDir, rebuilt on every folder or volume change. The search watcher
	 * filters from this list, and an empty search restores it.
	 */
	volatile ArrayList<File> allFiles;
	
	ArrayList<File> filteredFiles;
	
	ArrayList<String> storagePaths;
	
	/**
	 * The same list object as mainActivity.fileList, assigned in onActivityCreated, so ticks made
	 * here are visible to the activity.
	 */
	ArrayList<File> selectedFiles;
	
	File currentDir;
	
	/**
	 * Absolute path of the selected volume; the up button hides itself once navigation returns to
	 * this path.
	 */
	String rootPath;
	
	/**
	 * Used as a stack: a row index is pushed on entering a folder and the last one is popped when
	 * going up.
	 */
	ArrayList<Integer> scrollPositions;
	
	MainActivity mainActivity;
	
	Context context;

	/**
	 * Where storage volumes are looked for; /mnt is tried when it does not exist.
	 */
	static String storageRoot = "/storage";
	
	public FileBrowserFragment()
	{
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View v = inflater.inflate(R.layout.files, container, false);		
		scrollPositions=new ArrayList<Integer>();
		storageSpinner=v.findViewById(R.id.spinner1);
		fileList=v.findViewById(R.id.listView1);		
		searchBox=v.findViewById(R.id.editText2);
		searchBox.clearFocus();
		upButton=v.findViewById(R.id.imageButton1);
		upButton.setOnClickListener(new View.OnClickListener() 
		{				
			@Override
			public void onClick(View v) 
			{
				// Clearing the search box fires the search watcher, which refills the adapter from
				// the old listing; the clears below then discard it before the parent is listed.
				searchBox.setText("");
				File parent = currentDir.getParentFile();
				currentDir = new File(parent.getAbsolutePath());
				fileAdapter.clear();
				filteredFiles.clear();
				allFiles.clear();
				// listFiles returns null for an unreadable parent; the list then stays empty and
				// the up button keeps its visibility.
				File[] files = parent.listFiles();
				if (files != null) {
					ArrayList<String> fileStrings = new ArrayList<String>();
					for (int j = 0; j < files.length; j++) {
						fileStrings.add(files[j].getAbsolutePath());
					}
					// Every path shares the parent prefix, so sorting full paths
					// case-insensitively orders the rows by name, for example "/x/b" before
					// "/x/C".
					Collections.sort(fileStrings, String.CASE_INSENSITIVE_ORDER);
					for (String s : fileStrings) {
						File f = new File(s);						
						allFiles.add(f);	
					}
					// Unlike the other listings, this one does not drop entries that are neither
					// files nor directories.
					fileAdapter.addFiles(allFiles);	
					fileAdapter.notifyDataSetChanged();	
					try {
						// Pops the position saved when this folder was entered; with an empty
						// stack the list goes to the top.
						if (scrollPositions.size() > 0) {
							fileList.smoothScrollToPosition(scrollPositions
									.get(scrollPositions.size() - 1));
							scrollPositions
									.remove(scrollPositions.size() - 1);
						}
						else
							fileList.smoothScrollToPosition(0);
							
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Back at the volume root, there is no further parent to offer.
					if (parent.getAbsolutePath().equals(rootPath))
						upButton.setVisibility(View.GONE);
				}
			}		
			 
		});
		emptyText=v.findViewById(R.id.textView1);
		return v;
	}
	@Override
	public void onAttach(Context activity) 
	{
		super.onAttach(activity);	
		context=activity;
		// The host must be MainActivity, otherwise this cast throws ClassCastException.
		mainActivity=(MainActivity)context;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		storagePaths=new ArrayList<String>();
		File d=new File(storageRoot);
		if(!d.exists())
			d=new File("/mnt");
		// Candidate volumes are the visible, writable subdirectories of the storage root.
		File[] dirs = d.listFiles(new FileFilter()
		{			
			@Override
			public boolean accept(File file) 
			{
				return file.isDirectory() && file.exists() && file.canWrite() && !file.isHidden();
			}
		});	
		if(dirs!=null)
		{
			// With two or more candidates, each one is treated as a separate volume.
			if(dirs.length>1)
			{
				for(File f:dirs)
				{
					storagePaths.add(f.getAbsolutePath());
				}			
			}
			else if(dirs.length==1)
			{
				storagePaths.clear();
				// A single candidate is replaced by the primary external storage directory.
				storagePaths.add(Environment.getExternalStorageDirectory().getAbsolutePath());
			}
			else
			{
				// With no candidates, KitKat and later derive volume roots from the app's external
				// files dirs by cutting each path at "/Android/data", for example
				// "/storage/emulated/0/Android/data/pkg/files" becomes "/storage/emulated/0".
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT)
				{
					File[] external_storages=context.getExternalFilesDirs(null);
					ArrayList<String> paths=new ArrayList<String>();
					if(external_storages!=null)
					{
						for(File f:external_storages)
						{
							if(f!=null)
							{
								String fs=f.getAbsolutePath();
								if(fs.contains("/Android/data"))
								{
									paths.add(fs.substring(0,fs.indexOf("/Android/data")));
								}
							}
						}
					}
					// Derived roots are used only when there are two or more; otherwise the code
					// falls back to primary storage if it is mounted.
					if(paths.size()>1)
					{
						storagePaths.clear();
						storagePaths.addAll(paths);
					}
					else
					{
						boolean sdCardWritable=Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
						if(sdCardWritable)
						{
							storagePaths.clear();
							storagePaths.add(Environment.getExternalStorageDirectory().getAbsolutePath());
						}
					}
				}
				else
				{
					boolean sdCardWritable=Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
					if(sdCardWritable)
					{
						storagePaths.clear();
						storagePaths.add(Environment.getExternalStorageDirectory().getAbsolutePath());
					}
				}
			}
		}		
		// The storage root could not be listed, so the same fallback as for zero candidates
		// applies.
		if(dirs==null)
		{
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT)
			{
				File[] external_storages=context.getExternalFilesDirs(null);
				ArrayList<String> paths=new ArrayList<String>();
				if(external_storages!=null)
				{
					for(File f:external_storages)
					{
						if(f!=null)
						{
							String fs=f.getAbsolutePath();
							if(fs.contains("/Android/data"))
							{
								paths.add(fs.substring(0,fs.indexOf("/Android/data")));
							}
						}
					}
				}
				if(paths.size()>1)
				{
					storagePaths.clear();
					storagePaths.addAll(paths);
				}
				else
				{
					boolean sdCardWritable=Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
					if(sdCardWritable)
					{
						storagePaths.clear();
						storagePaths.add(Environment.getExternalStorageDirectory().getAbsolutePath());
					}
				}
			}
			else
			{
				boolean sdCardWritable=Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
				if(sdCardWritable)
				{
					storagePaths.clear();
					storagePaths.add(Environment.getExternalStorageDirectory().getAbsolutePath());
				}
			}
		}
		// With no volume found, the empty text is shown and no list, adapter or listeners are set
		// up.
		if(storagePaths.isEmpty())
		{
			emptyText.setVisibility(View.VISIBLE);
			return;
		}
		// The order is fixed here, so spinner index i always names storagePaths.get(i).
		Collections.sort(storagePaths,String.CASE_INSENSITIVE_ORDER);
		String[] storage_items=new String[storagePaths.size()];
		for(int i=0;i<storage_items.length;i++)
		{
			// Labels are numbered from 1, for example the sdcard string followed by " 1" and " 2"
			// for two volumes.
			storage_items[i]=getResources().getString(R.string.sdcard)+" "+Integer.toString(i+1);
		}
		if(storage_items.length==1)
		{
			storageSpinner.setVisibility(View.GONE);
		}
		if(storage_items.length>1)
		{
			ArrayAdapter<String> spinAdapter=new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item,storage_items);
			storageSpinner.setAdapter(spinAdapter);	
			storageSpinner.setSelection(0);
			storageSpinner.setVisibility(View.VISIBLE);
		}
		// filteredFiles is the shared buffer for search results. The watcher, the up button,
		// folder entry and the volume switch all clear it.
		filteredFiles=new ArrayList<File>();
		selectedFiles=mainActivity.fileList;		
		File f=new File(storagePaths.get(0));
		currentDir=new File(f.getAbsolutePath());
		rootPath=f.getAbsolutePath();
		File[] files = f.listFiles();
		ArrayList<String> filePaths=new ArrayList<String>();
		if(files!=null)
		{
			for(File file:files)
			{
				// Entries that are neither regular files nor directories are left out.
				if(file.isDirectory() || file.isFile())
				{
					filePaths.add(file.getAbsolutePath());
				}
			}
		}
		Collections.sort(filePaths, String.CASE_INSENSITIVE_ORDER);
		allFiles=new ArrayList<File>();
		for(String s:filePaths)
		{
			File file=new File(s);
			allFiles.add(file);
		}
		// The adapter gets a copy of allFiles, so clearing the adapter does not empty allFiles.
		// The selection list is passed along with it.
		fileAdapter=new FileBrowserAdapter(context, R.layout.custum_installed_app_list_layout, new ArrayList<File>(allFiles), selectedFiles);
		fileList.setAdapter(fileAdapter);
		fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) 
			{
				// Three cases: an unticked file is selected, a directory is entered, and anything
				// else is deselected, which means a ticked file or an entry that is neither.
				File f = (File) parent.getItemAtPosition(position);
				CheckBox selected=view.findViewById(R.id.checkBox1);
				// The row's checkbox decides the case, so the view must already reflect
				// selectedFiles.
				if (f.isFile() && !selected.isChecked()) 
				{						
					selectedFiles.add(f);
					updateShareButton(mainActivity.shareButton);
					selected.setChecked(true);
				} 
				else if (f.isDirectory())
				{
					searchBox.setText("");
					FileBrowserAdapter adapter = (FileBrowserAdapter) parent.getAdapter();
					currentDir = new File(f.getAbsolutePath());
					adapter.clear();
					filteredFiles.clear();
					allFiles.clear();
					File[] files = f.listFiles();
					if (files != null) {
						ArrayList<String> fileStrings = new ArrayList<String>();
						for (File file : files) {
							if (file.isFile() || file.isDirectory())
								fileStrings.add(file.getAbsolutePath());
						}
						Collections.sort(fileStrings, String.CASE_INSENSITIVE_ORDER);
						for (String s : fileStrings) {
							File file = new File(s);
							allFiles.add(file);
						}
						adapter.addFiles(allFiles);
						adapter.notifyDataSetChanged();
						try {
							// Scrolls the new listing to the top, then records the last visible
							// row index as read right after the scroll starts.
							fileList.smoothScrollToPosition(0);
							scrollPositions.add(fileList
									.getLastVisiblePosition());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// Any entered folder is below the root, so going up is always possible.
					upButton.setVisibility(View.VISIBLE);
				}
				else
				{
					try
					{
						// File.equals compares paths, so this removes the entry even if a
						// different File instance was stored.
						selectedFiles.remove(f);
						selected.setChecked(false);
						updateShareButton(mainActivity.shareButton);
					} 
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}			
					
			}
		});
		fileList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() 
		{

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) 
			{
				File f=(File)parent.getItemAtPosition(position);
				if(f.isFile())
				{
					try{
						Intent i=new Intent(android.content.Intent.ACTION_VIEW);
					    String fileName = f.getName();
					    // dotPos is the index just after the last dot. "a.pdf" gives 2 and the
					    // extension "pdf". A name with no dot gives 0 and a trailing dot gives the
					    // length; both fail the check below.
					    int dotPos = fileName.lastIndexOf('.');
					    dotPos++;
					    if(dotPos>0 && dotPos<fileName.length())
					    {
						    String ext_name=fileName.substring(dotPos);
						    String mimeType=MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext_name);
						    if(mimeType!=null)
						    {
						    	i.setDataAndType(Uri.fromFile(f), mimeType);	
						    	try
						    	{
						    		// startActivity throws when no app can handle the type; that
						    		// is caught and shown as a toast.
						    		startActivity(i);	
						    	}
						    	catch(Exception e)
						    	{
						    		Toast.makeText(context, R.string.no_app_to_open_file, Toast.LENGTH_LONG).show();
						    	}
						    }	
						    else
						    {
						    	Toast.makeText(context, R.string.no_app_to_open_file, Toast.LENGTH_LONG).show();
						    }
					    }
					    else
					    {
					    	Toast.makeText(context, R.string.no_app_to_open_file, Toast.LENGTH_LONG).show();
					    }
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
				// Returning true consumes the long press, so a row click does not follow it.
				return true;
			}
		});
		searchBox.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) 
			{
				filteredFiles.clear();
				// Matching is a case-insensitive substring test on the file name using the root
				// locale, so "JPG" matches "photo.jpg".
				String toMatch=s.toString().toLowerCase(Locale.ROOT);
				if(toMatch.length()>0)
				{
					for(File f:allFiles)
					{
						String fileName=f.getName();
						if(fileName.toLowerCase(Locale.ROOT).contains(toMatch))
							filteredFiles.add(f);
					}
					fileAdapter.clear();
					fileAdapter.addFiles(filteredFiles);
					fileAdapter.notifyDataSetChanged();
					try{
						fileList.smoothScrollToPosition(0);
					}
					catch(Exception e1)
					{
						e1.printStackTrace();
					}
				}
				else
				{
					fileAdapter.clear();
					fileAdapter.addFiles(allFiles);
					fileAdapter.notifyDataSetChanged();
				}
				
			}
		});
		storageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) 
			{
				// Switching volume makes it the new root, resets the search and lists its top
				// level, and the up button is hidden.
				String path=storagePaths.get(position);	
				filteredFiles.clear();
				searchBox.setText("");
				File f=new File(path);
				currentDir=new File(f.getAbsolutePath());
				rootPath=f.getAbsolutePath();
				File[] files = f.listFiles();
				ArrayList<String> filePaths=new ArrayList<String>();
				if(files!=null)
				{
					for(File file:files)
					{
						if(file.isDirectory() || file.isFile())
						{
							filePaths.add(file.getAbsolutePath());
						}
					}
				}
				Collections.sort(filePaths,String.CASE_INSENSITIVE_ORDER);
				allFiles.clear();
				for(String s:filePaths)
				{
					File file=new File(s);
					allFiles.add(file);
				}
				fileAdapter.clear();
				fileAdapter.addFiles(allFiles);
				fileAdapter.notifyDataSetChanged();	
				try
				{
					fileList.smoothScrollToPosition(0);
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
				upButton.setVisibility(View.GONE);	
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) 
			{
				
				
			}
			
		});
	}

	@Override
	public void performShare() 
	{
		// With nothing selected, only a toast is shown.
		if (selectedFiles != null && !selectedFiles.isEmpty()) 
		{
			ArrayList<Uri> fileUris = new ArrayList<Uri>();
			for (File file : selectedFiles) 
			{
				Uri uri = Uri.fromFile(file);
				fileUris.add(uri);
			}
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SEND_MULTIPLE);
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
			// The wildcard type lets the chooser offer apps for any mix of file kinds.
			intent.setType("*/*");
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivity(Intent.createChooser(intent,getResources().getString(R.string.share_with)));
			// Clearing after the chooser starts resets the button label, and the notify lets the
			// rows untick.
			selectedFiles.clear();
			updateShareButton(mainActivity.shareButton);
			fileAdapter.notifyDataSetChanged();
		} 
		else 
		{
			Toast.makeText(context, R.string.please_seleect_one_item_at_lest, Toast.LENGTH_LONG).show();
		}

	}

	@Override
	public void updateShareButton(Button b) 
	{
		// The label carries the count, for example "Share (3)" for three files.
		if (selectedFiles != null && selectedFiles.size() > 0) 
		{
			b.setText(getResources().getString(R.string.share) + " (" + Integer.toString(selectedFiles.size())	+ ")");
		} 
		else 
		{
			b.setText(R.string.share);
		}

	}
	@Override
	public void onResume() 
	{		
		super.onResume();
	}

}
