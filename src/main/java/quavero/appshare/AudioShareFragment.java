/*
 * Lists the device's audio files from the media store in a searchable, checkable list and shares
 * the checked files. onAttach must store the host activity, and onCreateView must bind the views,
 * before onActivityCreated uses them. A background thread queries the store, builds and sorts
 * MediaItems, then hands off to initList on the UI thread. initList attaches the adapter, the
 * click, long-click and search handlers. Selections live in a list owned by MainActivity, so
 * performShare and updateShareButton both read that shared list.
 */
package quavero.appshare;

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

public class AudioShareFragment extends Fragment implements ShareControl{
	Context context;
	ProgressBar progressBar;
	ListView listView;
	MainActivity mainActivity;
	/**
	 * Volatile because the loader thread and the UI thread both reach these fields.
	 */
	volatile MediaItemAdapter adapter;
	volatile ArrayList<MediaItem> mediaItems;
	EditText searchBox;
	/**
	 * Set to mainActivity.selectedAudio, so a checked item stays in the activity's list when this
	 * fragment's views are rebuilt.
	 */
	ArrayList<MediaItem> selectedItems;
	/**
	 * Reusable buffer for search results; it is cleared on every text change.
	 */
	ArrayList<MediaItem> filteredItems;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v=inflater.inflate(R.layout.audio, container, false);
		listView=v.findViewById(R.id.listView1);
		searchBox=v.findViewById(R.id.editText1);
		progressBar=v.findViewById(R.id.progressBar2);
		return v;	
	}
	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		context=activity;
		// The cast throws ClassCastException if the host is not a MainActivity.
		mainActivity=(MainActivity) activity;
		
		
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		filteredItems=new ArrayList<>();
		selectedItems=mainActivity.selectedAudio;
		// Kept disabled until initList runs, because afterTextChanged dereferences adapter, which
		// is null before then.
		searchBox.setEnabled(false);
		// The query runs once per fragment instance. If mediaItems exists but adapter is still
		// null, a load is in progress and its own runOnUiThread call will run initList.
		if (mediaItems==null) {
			mediaItems=new ArrayList<>();
			// Loads the audio files from the media store in the background
			new Thread(new Runnable() {
				@Override
				public void run() {
					ContentResolver cr=context.getContentResolver();
					String[] projection={MediaStore.Audio.AudioColumns.DISPLAY_NAME,MediaStore.Audio.AudioColumns.SIZE,MediaStore.Audio.AudioColumns.DATA};
					Cursor cursor=cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, null, null,MediaStore.Audio.AudioColumns.DISPLAY_NAME);
					if (cursor != null) {
			            final int nameIndex=cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DISPLAY_NAME);
			            final int sizeIndex=cursor.getColumnIndex(MediaStore.Audio.AudioColumns.SIZE);
			            final int pathIndex=cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATA);
			            while (cursor.moveToNext()) {
			            	String name=null;
			            	// Prefer the on-disk file name, fall back to DISPLAY_NAME, and skip
			            	// rows that have no path or neither name.
			            	if (cursor.getString(pathIndex)==null) continue;
			            	File audioFile=new File(cursor.getString(pathIndex));
			            	// A row whose file exists takes its on-disk name. Otherwise it takes
			            	// DISPLAY_NAME, and the size still comes from the SIZE column.
			            	if (audioFile.exists()) {
			            		name=audioFile.getName();
							}else {
			            	  name=cursor.getString(nameIndex);
			            	  if (name==null) {
			            	  continue;
							}
						}
			        		   MediaItem item=new MediaItem(name, cursor.getLong(sizeIndex),cursor.getString(pathIndex));
			        		   mediaItems.add(item);
			            		
			                
			            }
			            cursor.close();
			        }
			        // Re-sorted because names taken from disk can differ from the DISPLAY_NAME
			        // order the query used. Case is ignored, so "beat.mp3" sorts before "Zoo.mp3".
			        Collections.sort(mediaItems,new Comparator<MediaItem>() {
						@Override
						public int compare(MediaItem o1, MediaItem o2) {
							return compareByName(o1, o2);
						}
						
						public int compareByName(MediaItem item1,MediaItem item2) {
							return item1.name.compareToIgnoreCase(item2.name);
						}
					});
			        // initList touches views, so it must run on the UI thread.
			        mainActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							initList();
						}
					});
				}
			}).start();
		}else if (adapter!=null) {
			initList();
		}
		
	}
	private void initList() {
		if (adapter==null) {
			// The adapter gets a copy of mediaItems. Its clear() during a search then empties only
			// that copy, and the full list stays available for the next filter.
			adapter=new MediaItemAdapter(context, R.layout.custum_installed_app_list_layout, new ArrayList<MediaItem>(mediaItems), R.drawable.audio4, selectedItems, mainActivity.workerHandler);
		}
	    listView.setAdapter(adapter);
		progressBar.setVisibility(View.INVISIBLE);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The row's checkbox state decides the toggle. Checked means remove the item from
				// the selection, unchecked means add it.
				CheckBox checkBox=view.findViewById(R.id.checkBox1);
				if (checkBox.isChecked()) {
					MediaItem item=(MediaItem) parent.getItemAtPosition(position);
					mainActivity.removeItem(item, selectedItems);
					checkBox.setChecked(false);
				}else {
					MediaItem item=(MediaItem) parent.getItemAtPosition(position);
					selectedItems.add(item);
					checkBox.setChecked(true);
				}
				// The button label is refreshed after every toggle so its count matches
				// selectedItems.
				updateShareButton(mainActivity.shareButton);
			}

			
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				MediaItem item=(MediaItem) parent.getItemAtPosition(position);
				Intent show=new Intent(Intent.ACTION_VIEW);
				// Opens the single file in whatever app handles audio, using a file URI built from
				// its path.
				show.setDataAndType(Uri.fromFile(new File(item.path)), "audio/*");
				startActivity(show);
				return true;
			}
		});
		searchBox.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				filteredItems.clear();
				// Matching is a case-insensitive substring test using Locale.ROOT. For example,
				// typing "BEAT" matches "beats.mp3".
				String input=s.toString().toLowerCase(Locale.ROOT);
				if (input.length()>0) {
					for (MediaItem currentItem:mediaItems) {
						if (currentItem.name.toLowerCase(Locale.ROOT).contains(input)) {
						  filteredItems.add(currentItem);	
						}
					}
					// clear() and addItems act on the adapter's own list, so the displayed rows
					// are replaced and mediaItems is left alone.
					adapter.clear();
					adapter.addItems(filteredItems);
					adapter.notifyDataSetChanged();
				}else {
					// Empty input restores every loaded item.
					adapter.clear();
					adapter.addItems(mediaItems);
					adapter.notifyDataSetChanged();
				}
			}
		});
		searchBox.setEnabled(true);
	}
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void performShare() {
		// selectedItems is null if this runs before onActivityCreated; an empty selection only
		// shows a toast.
		if (selectedItems==null||selectedItems.isEmpty()) {
			
			Toast.makeText(context, R.string.please_seleect_one_item_at_lest, Toast.LENGTH_LONG).show();
			return;
		}
		ArrayList<Uri> uris=new ArrayList<>();
		for (MediaItem item:selectedItems) {
			Uri uri=Uri.fromFile(new File(item.path));
			uris.add(uri);
		}
		
		
		Intent intent=new Intent();
		intent.setAction(Intent.ACTION_SEND_MULTIPLE);
		// Every selected file goes in one EXTRA_STREAM list, and the read-grant flag applies to
		// those URIs.
		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		intent.setType("audio/*");
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivity(Intent.createChooser(intent,getResources().getString(R.string.share_with)));
		// The selection is cleared right after the chooser starts, and the adapter is notified so
		// visible checkboxes redraw unchecked.
		selectedItems.clear();
		if (adapter!=null)
			adapter.notifyDataSetChanged();
		updateShareButton(mainActivity.shareButton);
		
	}
	
	@Override
	public void updateShareButton(Button shareButton) {
		if (selectedItems!=null&&selectedItems.size()>0) {
			// Three selected items give the share string followed by " (3)".
			shareButton.setText(getResources().getString(R.string.share)+" ("+Integer.toString(selectedItems.size())+")");
		}else {
			shareButton.setText(R.string.share);
		}
		
	}
}
