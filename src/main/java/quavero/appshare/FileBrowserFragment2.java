package quavero.appshare;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Locale;

/**
 * Lists one storage root at a time. visibleFiles holds the current folder's sorted listing,
 * filteredFiles holds the search matches taken from it, and the adapter keeps its own list that is
 * refilled from one of the two.
 */
public class FileBrowserFragment2 extends Fragment {
	Context context;
	ImageButton upButton;
	File currentDir;
	ArrayList<String> storagePaths;
	String rootPath;
	volatile ArrayList<File> visibleFiles;
	volatile ArrayList<File> selectedFiles;
	RecyclerView recyclerView;
	FileAdapter adapter;
	Wifi_select_file_to_send_Activity activity;
	/**
	 * Used as a stack. The adapter pushes the clicked folder's row position when a subfolder
	 * opens, and the up button pops it with pollLast to return to that row.
	 */
	LinkedList<Integer> scrollPositions;
	ArrayList<File> filteredFiles;
	EditText searchBox;
	Spinner storageSpinner;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.context = context;
		// The host must be Wifi_select_file_to_send_Activity or this cast throws. selectedFiles is
		// the activity's fileList object itself, so selections made here show up there.
		activity = ((Wifi_select_file_to_send_Activity) context);
		selectedFiles = activity.fileList;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the view from layout
		View v = inflater.inflate(R.layout.wifi_files, container, false);
		// initialize scrollPositions list
		scrollPositions = new LinkedList<Integer>();
		// initialize storageSpinner drop down list
		storageSpinner = v.findViewById(R.id.spinner1);
		// initialize searchBox EditText field that will be used to filter
		// filenames
		searchBox = v.findViewById(R.id.editText2);
		searchBox.clearFocus();
		// initialize recyclerView
		recyclerView = v.findViewById(R.id.recyclerView);
		// initialize upButton
		upButton = v.findViewById(R.id.imageButton1);
		upButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clear the search first. The watcher reacts to the empty text by reloading the
				// adapter, and this happens before the lists are rebuilt below, so the new folder
				// is shown unfiltered.
				searchBox.setText("");
				// move to the parent folder
				File newDir = currentDir.getParentFile();
				// currentDir moves even when the listing below fails. In that case the view stays
				// empty at the new folder.
				currentDir = new File(newDir.getAbsolutePath());
				adapter.clearItems();
				filteredFiles.clear();
				visibleFiles.clear();
				// change view
				File[] filesInFolder = newDir.listFiles();
				if (filesInFolder != null) {
					// add files info of the folder to load list
					ArrayList<String> temp = new ArrayList<String>();
					for (File f : filesInFolder) {
						temp.add(f.getAbsolutePath());
					}
					// sort list
					Collections.sort(temp, String.CASE_INSENSITIVE_ORDER);
					// populate visibleFiles from string info in temp
					for (String s : temp) {
						File file = new File(s);
						visibleFiles.add(file);
					}
					adapter.addItems(visibleFiles);
					adapter.notifyDataSetChanged();
					// scroll to last positions on the list (that's where
					// user was before moving to subfolder)
					try {
						// An empty stack means there is no remembered row, so the list scrolls to
						// the top instead.
						if (scrollPositions.size() > 0) {
							recyclerView.scrollToPosition(scrollPositions
									.pollLast());
						} else {
							recyclerView.smoothScrollToPosition(0);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// hide up button if at root level
					if (newDir.getAbsolutePath().equals(rootPath)) {
						upButton.setVisibility(View.GONE);
					}
				}
			}
		});

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// get all storage paths
		storagePaths = new ArrayList<String>();
		// check different locations where information about storage mountpoints
		// could be stored
		File storage = new File(FileBrowserFragment.storageRoot);
		// Fall back to /mnt when the device has no /storage directory.
		if (!storage.exists()) {
			storage = new File("/mnt");
		}
		// Only visible, writable directories count as storage candidates.
		File[] storageDirs = storage.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				if (pathname.isDirectory() && pathname.exists()
						&& pathname.canWrite() && !pathname.isHidden()) {
					return true;
				} else {
					return false;
				}
			}
		});
		// add storage paths to storagePaths list if found
		if (storageDirs != null) {
			// Two or more candidates are taken as separate storages. Exactly one is replaced by
			// the primary external storage directory. None, or an unlistable folder, falls back to
			// getExternalFilesDirs on API 19 and later.
			if (storageDirs.length > 1) {
				for (File f : storageDirs) {
					storagePaths.add(f.getAbsolutePath());
				}
			} else if (storageDirs.length == 1) {
				storagePaths.clear();
				storagePaths.add(Environment.getExternalStorageDirectory()
						.getAbsolutePath());
			} else if (storageDirs.length == 0) {
				// if running android4.4 or higher
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					// add all possible storage locations to dirs array
					File[] dirs = context.getExternalFilesDirs(null);
					ArrayList<String> storageLocations = new ArrayList<String>();
					if (dirs != null) {
						for (File f : dirs) {
							if (f != null) {
								String s = f.getAbsolutePath();
								// a trick to extract root mount point from app
								// specific ones
								if (s.contains("/Android/data")) {
									// Cut the app-specific path at its first "/Android/data", e.g.
									// "/storage/emulated/0/Android/data/pkg/files" becomes
									// "/storage/emulated/0".
									int ix = s.indexOf("/Android/data");
									String volumeRoot = s.substring(0, ix);
									storageLocations.add(volumeRoot);
								}
							}
						}
					}
					// A single derived location is not used. The primary external storage is taken
					// instead, but only when mounted, otherwise storagePaths stays empty.
					if (storageLocations.size() > 1) {
						storagePaths.clear();
						storagePaths.addAll(storageLocations);
					} else if (Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED)) {
						storagePaths.clear();
						storagePaths
								.add(Environment.getExternalStorageDirectory()
										.getAbsolutePath());
					}
				} else {
					// if not running android4.4 or higher and standard methods
					// failed
					if (Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED)) {
						storagePaths.clear();
						storagePaths.add(Environment.getExternalStorageDirectory()
								.getAbsolutePath());
					}
				}
			}
		} else {
			// if running android4.4 or higher
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				// add all possible storage locations to dirs array
				File[] dirs = context.getExternalFilesDirs(null);
				ArrayList<String> storageLocations = new ArrayList<String>();
				if (dirs != null) {
					for (File f : dirs) {
						if (f != null) {
							String s = f.getAbsolutePath();
							// a trick to extract root mount point from app
							// specific ones
							if (s.contains("/Android/data")) {
								int ix = s.indexOf("/Android/data");
								String volumeRoot = s.substring(0, ix);
								storageLocations.add(volumeRoot);
							}
						}
					}
				}
				if (storageLocations.size() > 1) {
					storagePaths.clear();
					storagePaths.addAll(storageLocations);
				} else if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					storagePaths.clear();
					storagePaths
							.add(Environment.getExternalStorageDirectory()
									.getAbsolutePath());
				}
			} else {
				// if not running android4.4 or higher and standard methods
				// failed
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					storagePaths.clear();
					storagePaths.add(Environment.getExternalStorageDirectory()
							.getAbsolutePath());
				}
			}

		}
		// display The "no files" info if no storage was found
		if (storagePaths.isEmpty()) {
			TextView tv = (TextView) getView().findViewById(R.id.textView1);
			tv.setVisibility(View.VISIBLE);
			return;
		}

		// sort storage paths
		Collections.sort(storagePaths, String.CASE_INSENSITIVE_ORDER);
		String[] storageNumbers = new String[storagePaths.size()];
		String sdcard = getResources().getString(R.string.sdcard);
		// create storageNumbers array with numbered storage names
		for (int i = 0; i < storageNumbers.length; i++) {
			// E.g. three paths give "<sdcard> 1", "<sdcard> 2", "<sdcard> 3".
			storageNumbers[i] = sdcard + " " + Integer.toString((i + 1));
		}
		// hide storageSpinner if only one storage location found
		if (storageNumbers.length == 1) {
			storageSpinner.setVisibility(View.GONE);
		}
		// show storageSpinner
		if (storageNumbers.length > 1) {
			ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(
					context, android.R.layout.simple_spinner_item,
					storageNumbers);
			storageSpinner.setAdapter(spinnerAdapter);
			storageSpinner.setSelection(0);
			storageSpinner.setVisibility(View.VISIBLE);
		}
		// initialize filteredFiles ArrayList
		filteredFiles = new ArrayList<File>();
		// show view according to first storage location found
		File f = new File(storagePaths.get(0));
		currentDir = new File(f.getAbsolutePath());
		rootPath = f.getAbsolutePath();
		File[] fList = f.listFiles();
		ArrayList<String> temp = new ArrayList<String>();
		if (fList != null) {
			for (File aFile : fList) {
				// Drops entries that are neither a file nor a directory.
				if (aFile.isFile() || aFile.isDirectory()) {
					temp.add(aFile.getAbsolutePath());
				}
			}
		}
		// sort array
		Collections.sort(temp, String.CASE_INSENSITIVE_ORDER);
		// populate visibleFiles from string info in temp
		visibleFiles = new ArrayList<File>();
		for (String s : temp) {
			File file = new File(s);
			visibleFiles.add(file);
		}
		// The adapter gets a copy, so clearing visibleFiles never empties what is on screen.
		// selectedFiles is passed by reference.
		adapter = new FileAdapter(context, new ArrayList<File>(visibleFiles),
                selectedFiles, this, recyclerView);
		recyclerView.setAdapter(adapter);
		// show grid layout if screen is too wide
		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			GridLayoutManager mLayoutManager = new GridLayoutManager(context, 1);
			recyclerView.setLayoutManager(mLayoutManager);
		} else {
			boolean isTabletLayout = false;
			// Screens at least 800dp wide get two columns. Before Honeycomb the list is always a
			// single column.
			if (getResources().getConfiguration().screenWidthDp >= 800) {
				isTabletLayout = true;
			}
			// Use a two column grid layout if screen width>=800dp (tablet layout)
			if (isTabletLayout) {
				GridLayoutManager mLayoutManager = new GridLayoutManager(
						context, 2);
				recyclerView.setLayoutManager(mLayoutManager);
			} else {
				GridLayoutManager mLayoutManager = new GridLayoutManager(
						context, 1);
				recyclerView.setLayoutManager(mLayoutManager);
			}
		}
		// add TextWatcher for search box
		searchBox.addTextChangedListener(new TextWatcher() {

			// Matches a case-insensitive substring of the name, only within the current folder's
			// visibleFiles. Locale.ROOT keeps lowercasing independent of the device language.
			// Empty text restores the full listing.
			@Override
			public void afterTextChanged(Editable s) {
				// clear filteredFiles array list
				filteredFiles.clear();
				// load filteredFiles with new filter
				String str = s.toString().toLowerCase(Locale.ROOT);
				if (str.length() > 0) {
					for (File aFile : visibleFiles) {
						if (aFile.getName().toLowerCase(Locale.ROOT)
								.contains(str)) {
							filteredFiles.add(aFile);
						}
					}
					adapter.clearItems();
					adapter.addItems(filteredFiles);
					adapter.notifyDataSetChanged();
					try {
						recyclerView.smoothScrollToPosition(0);
					}catch(Exception ex){
						ex.printStackTrace();
					}
				} else {
					adapter.clearItems();
					adapter.addItems(visibleFiles);
					adapter.notifyDataSetChanged();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});
		// add OnItemSelectedListener for storage spinner
		storageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// replace visible files with files from selected path
				String selectedPath = storagePaths.get(position);
				filteredFiles.clear();
				// This triggers the watcher, which briefly reloads the old listing. The adapter is
				// cleared and refilled below.
				searchBox.setText("");
				// change view
				File f = new File(selectedPath);
				currentDir = new File(f.getAbsolutePath());
				rootPath = f.getAbsolutePath();
				File[] fList = f.listFiles();
				ArrayList<String> temp = new ArrayList<String>();
				if (fList != null) {
					for (File aFile : fList) {
						if (aFile.isDirectory() || aFile.isFile()) {
							temp.add(aFile.getAbsolutePath());
						}
					}
				}
				// sort list
				Collections.sort(temp, String.CASE_INSENSITIVE_ORDER);
				visibleFiles.clear();
				// populate visibleFiles from string info in temp
				for (String s : temp) {
					File file = new File(s);
					visibleFiles.add(file);
				}
				adapter.clearItems();
				adapter.addItems(visibleFiles);
				adapter.notifyDataSetChanged();
				try {
					recyclerView.smoothScrollToPosition(0);
				}catch(Exception ex){
					ex.printStackTrace();
				}
				upButton.setVisibility(View.GONE);

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	// add file to selected files and update Total Selected Files
	protected void addSelectedFile(File file) {
		// add file to global selected file array list
		Wifi_select_file_to_send_Activity.selectedFiles.add(file);
		// update total selected files field
		updateSelectedCount();
	}

	// remove file from selected files and update Total Selected Files
	protected void removeSelectedFile(File file) {
		// remove file from global selected file array list
		Wifi_select_file_to_send_Activity.selectedFiles.remove(file);
		// update total selected files field
		updateSelectedCount();

	}

	// calculate total selected files and update button view
	private void updateSelectedCount() {
		// update Selected button label information according to number of files
		// currently in list
		int selectedFilesCount=Wifi_select_file_to_send_Activity.selectedFiles
				.size()+Wifi_select_file_to_send_Activity.selectedItems.size();
		// Counts both of the activity's static lists, e.g. 3 files plus 2 items gives "<selected>
		// (5)".
		String buttonLabel = getResources().getString(R.string.selected)
				+ " (" + Integer.toString(selectedFilesCount) + ")";
		activity.selectedButton.setText(buttonLabel);
	}

	// refresh the list when the fragment is resumed
	@Override
	public void onResume() {
		super.onResume();
		// Rebinding rows refreshes checkbox states from the shared selection list.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}

	}
}
