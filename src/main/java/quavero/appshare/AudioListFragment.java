/*
 * Lets the user tick audio files from the device's media store for sending. Once a fragment's view
 * exists, a background thread queries the store once per instance. It keeps rows with a path,
 * sorts them by name and hands the list to setupList on the UI thread. setupList wires clicks,
 * long presses and the search box to a MediaItemAdapter2. Each tick or untick updates two
 * selection lists and the activity's counter button: the activity's selectedAudio list (shared
 * with the adapter) and the activity's static selectedFiles.
 */
package quavero.appshare;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;

/**
 * Lists audio files from the media store so the user can tick them for sending. Ticks are kept in
 * the activity's selectedAudio and mirrored as File objects in its static selectedFiles.
 */
public class AudioListFragment extends Fragment {


    ListView listView;

    EditText searchBox;

    /**
     * Full scan result, sorted case-insensitively by name. It is filled only by the scanner thread
     * and kept for the life of the instance, so a recreated view reuses it without a new query.
     * Searches read it and never change it.
     */
    volatile ArrayList<MediaItem> allItems;

    /**
     * Scratch list for one search pass. It is cleared on every text change, which is harmless
     * because the adapter copies its elements.
     */
    ArrayList<MediaItem> filteredItems;

    ProgressBar progressBar;

    /**
     * Built once, by the first setupList. Later calls reuse it, so the filtered contents and ticks
     * survive a view rebuild.
     */
    volatile MediaItemAdapter2 adapter;

    Context context;

    Wifi_select_file_to_send_Activity activity;

    /**
     * The same list object as the activity's selectedAudio. The adapter also holds it and ticks
     * every row whose path appears in it.
     */
    volatile ArrayList<MediaItem> selectedItems;

    Handler handler;

    public AudioListFragment() {
    }

    /**
     * Must run before onActivityCreated, because both the scanner and setupList use context and
     * activity. The cast throws ClassCastException if any other activity hosts this fragment.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;

        activity = (Wifi_select_file_to_send_Activity) context;
        // The list is shared, not copied, so ticks made here are visible to the activity and to
        // the adapter.
        selectedItems = activity.selectedAudio;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to
        // container itself.
        View v = inflater.inflate(R.layout.wifi_audio_video, container, false);
        listView = v.findViewById(R.id.listView1);
        searchBox = v.findViewById(R.id.editText1);
        progressBar = v.findViewById(R.id.progressBar2);


        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        filteredItems = new ArrayList<MediaItem>();
        // Search stays off until setupList enables it. This keeps afterTextChanged from calling
        // the adapter before it exists.
        searchBox.setEnabled(false);

        handler = new Handler();

        // An instance that has loaded its list shows it at once instead of querying the media
        // store again. While the scan runs, its own setupList fills the new view.
        if (allItems == null) {
            allItems = new ArrayList<MediaItem>();

            Thread mediaFilesScanner = new Thread(new Runnable() {

                @Override
                public void run() {
                    // Runs off the UI thread. It uses the context captured in onAttach rather than
                    // the view.
                    ContentResolver resolver = context.getContentResolver();
                    String[] columns = {MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATA};
                    // Sorted by display name here, but re-sorted below, because many rows get
                    // their on-disk file name instead.
                    Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns, null, null, MediaStore.MediaColumns.DISPLAY_NAME);

                    if (cursor != null) {

                        // These three columns were all requested in the projection, so each index
                        // is found.
                        int nameIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                        int sizeIndex = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);
                        int pathIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);

                        while (cursor.moveToNext()) {
                            String filename;
                            // The on-disk file name is preferred when the file exists. Otherwise
                            // the display name is used; rows with no path or no name are skipped.
                            if (cursor.getString(pathIndex) == null) continue;
                            File f = new File(cursor.getString(pathIndex));
                            if (f.exists()) {
                                filename = f.getName();
                            } else {
                                filename = cursor.getString(nameIndex);
                                if (filename == null) continue;
                            }


                            // Name, size and path all come from the same row. The path is kept as
                            // given, even when the file is missing.
                            allItems.add(new MediaItem(filename, cursor.getLong(sizeIndex), cursor.getString(pathIndex)));

                        }

                        // Reached only when the query returned a cursor. With a null cursor,
                        // allItems stays empty and the list still gets set up.
                        cursor.close();
                    }

                    // sort names
                    Collections.sort(allItems, new Comparator<MediaItem>() {
                        @Override
                        public int compare(MediaItem m1, MediaItem m2) {
                            return m1.name.compareToIgnoreCase(m2.name);
                        }
                    });

                    // setupList changes views and must therefore run on the UI thread, not on the
                    // scanner thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setupList();
                        }
                    });


                }
            });
            mediaFilesScanner.start();
        } else if (adapter != null) {
            setupList();
        }
    }

    /**
     * Binds the adapter to the current view, hides the spinner, attaches the listeners and finally
     * enables search. It runs either after a scan or straight away for an instance whose adapter
     * already exists.
     */
    private void setupList() {

        if (adapter == null) {
            // The adapter gets a copy of allItems. Its clear() during a search then empties only
            // that copy and leaves the full list intact for later searches.
            adapter = new MediaItemAdapter2 (context, R.layout.custum_installed_app_list_layout, new ArrayList<MediaItem>(allItems), R.drawable.audio4, selectedItems, activity.workerHandler);
        }


        listView.setAdapter(adapter);

        progressBar.setVisibility(View.INVISIBLE);


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {

                CheckBox c=view.findViewById(R.id.checkBox1);


                // The row's current checkbox state decides the action, so one click toggles the
                // item. getView has set that state from selectedItems.
                if (c.isChecked()){
                    //Get the object
                    MediaItem objectValue = (MediaItem) arg0.getItemAtPosition(position);

                    //Remove the object
                    removeItem(selectedItems, objectValue);

                    deselectItem(objectValue);
                    c.setChecked(false);

                }else {
                    //Get the object
                    MediaItem objectValue = (MediaItem) arg0.getItemAtPosition(position);
                    // Added without a duplicate check. The checkbox being unticked is what guards
                    // against a second add.
                    selectedItems.add(objectValue);
                    selectItem(objectValue);
                    c.setChecked(true);

                }

            }
        });


        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                MediaItem objectValue = (MediaItem) arg0.getItemAtPosition(position);
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(new File(objectValue.path)), "audio/*");

                startActivity(intent);

                // Returning true consumes the long press, so releasing delivers no item click.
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
            public void afterTextChanged(Editable editable) {
                filteredItems.clear();

                // Both the query and each name are lowercased with Locale.ROOT, so the match is
                // case-insensitive and does not depend on the device language. For example, "LO"
                // matches "Hello.mp3".
                String text = editable.toString().toLowerCase(Locale.ROOT);
                if (text.length() > 0) {
                    // filter items
                    for (MediaItem a : allItems) {
                        if (a.name.toLowerCase(Locale.ROOT).contains(text))
                            filteredItems.add(a);
                    }

                    // Replaces the adapter's own list with the matches and redraws. An empty match
                    // list shows an empty view.
                    adapter.clear();
                    adapter.addItems(filteredItems);
                    adapter.notifyDataSetChanged();
                } else {
                    // Clearing the box restores the full sorted list.
                    adapter.clear();
                    adapter.addItems(allItems);
                    adapter.notifyDataSetChanged();
                }

            }
        });

        searchBox.setEnabled(true);

    }



    /**
     * Rows read their tick state from selectedItems inside getView. A redraw on resume therefore
     * shows whatever that list holds now.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Mirrors the tick as a File in the activity-wide list and refreshes the counter.
     */
    private void selectItem(MediaItem item) {
        File f = new File(item.path);
        Wifi_select_file_to_send_Activity.selectedFiles.add(f);
        updateSelectionCount();
    }

    private void deselectItem(MediaItem item) {
        File f = new File(item.path);

        // File.equals compares abstract paths, so this removes the entry that was added for the
        // same path.
        Wifi_select_file_to_send_Activity.selectedFiles.remove(f);


        updateSelectionCount();
    }

    private void updateSelectionCount() {
        // Counts the static selectedFiles plus the activity's static selectedItems, not this
        // fragment's field of the same name. With 3 files and 1 other item, the label ends in "
        // (4)".
        int count = Wifi_select_file_to_send_Activity.selectedFiles.size() + Wifi_select_file_to_send_Activity.selectedItems.size();

        String s = getResources().getString(R.string.selected);

        String originalString = s + " (" + Integer.toString(count) + ")";

        activity.selectedButton.setText(originalString);
    }

    /**
     * Walks the list with an Iterator, so removing entries during the walk is allowed. Paths never
     * hold null, since the scanner skips rows without a path.
     */
    private void removeItem(ArrayList<MediaItem> selectedObjectsList, MediaItem objectValue) {
        Iterator<MediaItem> iter = selectedObjectsList.iterator();
        while (iter.hasNext()) {
            String path = (iter.next()).path;
            if (path.equals(objectValue.path))
                iter.remove();
        }
    }

}
