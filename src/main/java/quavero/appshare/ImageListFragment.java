/*
 * Loads images from MediaStore on a background thread once per fragment instance, sorts them by
 * name and then builds the list on the UI thread. setupList creates the adapter and wires the row
 * toggle, the long-press viewer and the name search. The search box stays disabled until setupList
 * runs. performShare sends file URIs for the selected items to a chooser, then clears the shared
 * selection.
 */
package quavero.appshare;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * Lists images from MediaStore external storage. The selection list is MainActivity.selectedImages,
 * shared with the activity.
 */
public class ImageListFragment extends Fragment implements ShareControl
{
	ListView listView;
	
	EditText searchBox;
	
	ProgressBar progressBar;
	
	/**
	 * Volatile because the loader thread and the UI thread both touch these fields.
	 */
	volatile MediaItemAdapter imageAdapter;
	
	volatile ArrayList<MediaItem> allItems;
	
	/**
	 * Buffer for search matches, refilled on each text change.
	 */
	ArrayList<MediaItem> filteredItems;
	
	ArrayList<MediaItem> selectedItems;
	
	MainActivity mainActivity;
	
	Context context;
	
	public ImageListFragment()
	{
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
	{
		View v=inflater.inflate(R.layout.audio, container,false);	
		listView=v.findViewById(R.id.listView1);
		searchBox=v.findViewById(R.id.editText1);	
		progressBar=v.findViewById(R.id.progressBar2);
		return v;
	}
	
	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);	
		context=activity;
		mainActivity=(MainActivity)context;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		filteredItems=new ArrayList<MediaItem>();
		selectedItems=mainActivity.selectedImages;		
		// Typing is blocked until setupList has attached the search watcher and the adapter.
		searchBox.setEnabled(false);
		// The MediaStore query runs only while allItems is null. When the view is rebuilt on the
		// same fragment instance, the loaded list is reused, or the running query fills it.
		if(allItems==null)
		{
			allItems=new ArrayList<MediaItem>();
			new Thread(new Runnable()
			{

				@Override
				public void run() 
				{	
					ContentResolver cr = context.getContentResolver();
			        String[] projection = new String[]
			        {
			               MediaStore.Images.Media.DISPLAY_NAME,MediaStore.Images.Media.SIZE,MediaStore.Images.Media.DATA,MediaStore.Images.Media._ID
			        }; 	
			        // The query already orders rows by DISPLAY_NAME, but the list is sorted again
			        // below by the name actually stored.
			        Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,projection, null, null,MediaStore.Images.Media.DISPLAY_NAME);
			        if(cursor!=null) 
			        {
			            int imageNameIndex = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
			            int imageSizeIndex = cursor.getColumnIndex(MediaStore.Images.Media.SIZE);
			            int imagePathIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			            int imageIDIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
			            while(cursor.moveToNext())
			            {
			            	// The name comes from the file when it exists, otherwise from
			            	// DISPLAY_NAME. A row with no path or neither name is skipped.
			            	if(cursor.getString(imagePathIndex)==null)
			            		continue;
			            	// The DATA column gives the file path, which is used for the name, the
			            	// shared URI and the viewer.
			            	File file=new File(cursor.getString(imagePathIndex));
			            	String name="";
			            	if(file.exists())
			            	{
			            		name=file.getName();
			            	}
			            	else
			            	{
			            		name=cursor.getString(imageNameIndex);
			            		if(name==null)
			            			continue;
			            	}
			                // The item holds the chosen name, the size, the path and the
			                // MediaStore id.
			                MediaItem item = new MediaItem(name,cursor.getLong(imageSizeIndex),cursor.getString(imagePathIndex),cursor.getLong(imageIDIndex));
			                allItems.add(item);
			            }
			            cursor.close();
			        }
			        // Re-sorting is needed because a name taken from the file can differ from
			        // DISPLAY_NAME. The comparison ignores case.
			        Collections.sort(allItems, new Comparator<MediaItem>() {

						@Override
						public int compare(MediaItem item1, MediaItem item2) {
							return compareByName(item1,item2);
						}
						
						public int compareByName(MediaItem item1,MediaItem item2)
						{
							return item1.name.compareToIgnoreCase(item2.name);
						}
					});		
			        // Views may only be touched on the UI thread, so setupList is posted there.
			        final Activity activity=(Activity)context;
			        activity.runOnUiThread(new Runnable()
					{
						@Override
						public void run() {
							setupList();
							
						}						
					});	        
				}			
			}).start();
		}
		else if(imageAdapter!=null)
		{
			setupList();
		}
	}
	
	private void setupList()
	{		
		// The adapter is created once with a copy of allItems and is reused when the view is
		// rebuilt.
		if(imageAdapter==null)
			imageAdapter=new MediaItemAdapter(context,R.layout.custum_image_list,new ArrayList<MediaItem>(allItems),R.drawable.image_default,selectedItems,mainActivity.workerHandler);
		listView.setAdapter(imageAdapter);
		progressBar.setVisibility(View.INVISIBLE);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id)
			{
				// The row's checkbox decides whether the click adds or removes the item.
				CheckBox selected=view.findViewById(R.id.checkBox1);
				if(selected.isChecked())
				{
					MediaItem item=(MediaItem)parent.getItemAtPosition(position);
					// Removal goes through the activity's removeItem rather than a direct list
					// removal.
					mainActivity.removeItem(item, selectedItems);
					selected.setChecked(false);
				}
				else
				{
					MediaItem item=(MediaItem)parent.getItemAtPosition(position);					
					selectedItems.add(item);
					selected.setChecked(true);
				}
				updateShareButton(mainActivity.shareButton);
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id)
			{
				MediaItem item=(MediaItem)parent.getItemAtPosition(position);
				Intent i=new Intent(android.content.Intent.ACTION_VIEW);
				// Opens the image file in a viewer chosen by the system for the generic image
				// type.
				i.setDataAndType(Uri.fromFile(new File(item.path)), "image/*");
				startActivity(i);
				return true;
			}
		});
		searchBox.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
				
			}
			@Override
			public void afterTextChanged(Editable s) 
			{
				// An empty query restores every item, and otherwise only names containing the
				// lowercase text are shown.
				filteredItems.clear();
				String toMatch=s.toString().toLowerCase(Locale.ROOT);
				if(toMatch.length()>0)
				{
					for(MediaItem item:allItems)
					{
						String f=item.name;
						if(f.toLowerCase(Locale.ROOT).contains(toMatch))
							filteredItems.add(item);					
					}
					imageAdapter.clear();
					imageAdapter.addItems(filteredItems);
					imageAdapter.notifyDataSetChanged();	
				}
				else
				{
					imageAdapter.clear();
					imageAdapter.addItems(allItems);
					imageAdapter.notifyDataSetChanged();
				}
			}
		});
		// The list and its watcher are ready, so typing is allowed again.
		searchBox.setEnabled(true);
	}
	
	@Override
	public void onResume() 
	{		
		super.onResume();
	}

	@Override
	public void performShare() 
	{
		if (selectedItems != null && !selectedItems.isEmpty()) 
		{
			ArrayList<Uri> fileUris = new ArrayList<Uri>();
			for (MediaItem item : selectedItems) 
			{
				Uri uri = Uri.fromFile(new File(item.path));
				fileUris.add(uri);
			}
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SEND_MULTIPLE);
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
			// Every shared item is an image, so the generic image type is used.
			intent.setType("image/*");
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivity(Intent.createChooser(intent,getResources().getString(R.string.share_with)));
			selectedItems.clear();
			updateShareButton(mainActivity.shareButton);
			// The adapter is null when share is pressed before loading has finished.
			if(imageAdapter!=null)
				imageAdapter.notifyDataSetChanged();
		} 
		else 
		{
			Toast.makeText(context, R.string.please_seleect_one_item_at_lest, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void updateShareButton(Button b) {
		if (selectedItems != null && selectedItems.size() > 0) 
		{
			// The label shows the count, for example "Share (2)".
			b.setText(getResources().getString(R.string.share) + " (" + Integer.toString(selectedItems.size())+ ")");
		} 
		else 
		{
			b.setText(R.string.share);
		}
	}
}
