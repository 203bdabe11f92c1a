/*
 * Lets the user pick images from the device's media store for sending. On the first view of an
 * instance, a worker thread reads each image's name, size, path and media id. It sorts the rows by
 * name and calls setupList on the UI thread. setupList binds a MediaItemAdapter2 that loads
 * thumbnails, and wires ticking, previewing and searching. A tick updates the activity's
 * selectedImages list, the static selectedFiles and the count on the activity's button.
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
 * Lists images from the media store for sending. Ticks go to the activity's selectedImages and to
 * the static selectedFiles as File objects.
 */
public class ImageListFragment2 extends Fragment {

    ListView listView;

    EditText searchBox;

    /**
     * Every scanned image in name order. It is written only by the scanner thread and then only
     * read, including by each search.
     */
    volatile ArrayList<MediaItem> allItems;

    /**
     * Holds the matches of the latest search and is emptied at the start of each one.
     */
    ArrayList<MediaItem> filteredItems;

    ProgressBar progressBar;

    /**
     * Created on the first setupList and kept, so a rebuilt view shows the same list and filter
     * state.
     */
    volatile MediaItemAdapter2 adapter;

    Context context;

    /**
     * Shared with the activity as selectedImages and with the adapter, which uses it to decide
     * each row's tick.
     */
    volatile ArrayList<MediaItem> selectedItems;

    Wifi_select_file_to_send_Activity activity;

    Handler handler;

    public ImageListFragment2() {
    }

    /**
     * The activity and context stored here are needed later by the scanner thread and by
     * setupList. A host of any other type fails the cast.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;

        activity = (Wifi_select_file_to_send_Activity) context;
        // A reference to the activity's list, not a copy.
        selectedItems = activity.selectedImages;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Shares the layout of the audio list. The fragment manager attaches the view, hence
        // false.
        View v = inflater.inflate(R.layout.wifi_audio_video, container, false);

        listView =  v.findViewById(R.id.listView1);
        searchBox =  v.findViewById(R.id.editText1);
        progressBar =  v.findViewById(R.id.progressBar2);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        filteredItems = new ArrayList<MediaItem>();
        // Disabled until setupList runs, so typing can never reach a null adapter.
        searchBox.setEnabled(false);
        handler = new Handler();

        // A loaded list is shown at once, so the media store is scanned only once per instance.
        if (allItems == null) {
            allItems = new ArrayList<MediaItem>();
            Thread mediaFilesScanner = new Thread(new Runnable() {

                @Override
                public void run() {
                    // Runs on a worker thread, using the context saved at attach time.
                    ContentResolver resolver = context.getContentResolver();
                    // Unlike the audio scan, this also asks for _ID. The id travels with each item
                    // into the thumbnail loader.
                    String[] columns = {MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATA, MediaStore.Images.ImageColumns._ID};
                    Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null, MediaStore.MediaColumns.DISPLAY_NAME);
                    if (cursor != null) {

                        int nameIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                        int sizeIndex = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);
                        int pathIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                        // Every index is from the projection above, so every column is present.
                        int idIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);


                        while (cursor.moveToNext()) {
                            String filename;
                            // The real file name wins when the file exists. Otherwise the display
                            // name is used. Rows with no path or no name are dropped.
                            if (cursor.getString(pathIndex) == null) continue;
                            // A missing file still yields an item, as long as the row has a
                            // display name.
                            File f = new File(cursor.getString(pathIndex));
                            if (f.exists()) {
                                filename = f.getName();
                            } else {
                                filename = cursor.getString(nameIndex);
                                if (filename == null) continue;
                            }


                            // The id is read with getLong from the same row as the name, size and
                            // path.
                            allItems.add(new MediaItem(filename, cursor.getLong(sizeIndex), cursor.getString(pathIndex), cursor.getLong(idIndex)));

                        }

                        // A null cursor skips this block, and the list then appears empty.
                        cursor.close();
                    }

                    // sort names
                    Collections.sort(allItems, new Comparator<MediaItem>() {
                        @Override
                        public int compare(MediaItem m1, MediaItem m2) {
                            return m1.name.compareToIgnoreCase(m2.name);
                        }
                    });

                    // List and view setup must happen on the UI thread.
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
     * Creates the adapter once, shows it and hides the progress bar. It then registers the click,
     * long-press and search listeners and turns search on last.
     */
    private void setupList() {

        if (adapter == null) {
            // The image_default placeholder is what makes the adapter load thumbnails. The copied
            // list keeps the adapter's clear() away from allItems.
            adapter = new MediaItemAdapter2(context, R.layout.custum_image_list, new ArrayList<MediaItem>(allItems), R.drawable.image_default,selectedItems, activity.workerHandler);
        }
        listView.setAdapter(adapter);

        // ايقاف ظهور شريط الانتظار
        progressBar.setVisibility(View.INVISIBLE);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {

                    CheckBox c=view.findViewById(R.id.checkBox1);

                    // The checkbox reflects selectedItems, so clicking a ticked row unticks it,
                    // and clicking an unticked row ticks it.
                    if (c.isChecked()){


                        MediaItem objectValue = (MediaItem) arg0.getItemAtPosition(position);

                        //Remove the object
                        removeItem(selectedItems, objectValue);

                        deselectItem(objectValue);
                        c.setChecked(false);

                    } else {

                        MediaItem objectValue = (MediaItem) arg0.getItemAtPosition(position);

                        // No duplicate check here; the checkbox state alone prevents a second add.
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
                intent.setDataAndType(Uri.fromFile(new File(objectValue.path)), "image/*");

                    startActivity(intent);

                // The long press is consumed, so no item click follows on release.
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

                // The lowercased query is matched as a substring of each lowercased name. For
                // example, "jpg" keeps "Photo.JPG".
                String text = editable.toString().toLowerCase(Locale.ROOT);
                if (text.length() > 0) {
                    // filter items
                    for (MediaItem a : allItems) {
                        if (a.name.toLowerCase(Locale.ROOT).contains(text))
                            filteredItems.add(a);
                    }

                    // The adapter copies the matches into its own list, which is why filteredItems
                    // can be cleared on the next keystroke.
                    adapter.clear();
                    adapter.addItems(filteredItems);
                    adapter.notifyDataSetChanged();
                } else {
                    // An empty box shows all images again in sorted order.
                    adapter.clear();
                    adapter.addItems(allItems);
                    adapter.notifyDataSetChanged();
                }

            }
        });

        searchBox.setEnabled(true);

    }



    /**
     * Forces every visible row through getView again, so the ticks match the current contents of
     * selectedItems.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Records the tick as a File in the activity's static list, then updates the counter text.
     */
    private void selectItem(MediaItem item) {
        File f = new File(item.path);
        Wifi_select_file_to_send_Activity.selectedFiles.add(f);
        updateSelectionCount();
    }

    private void deselectItem(MediaItem item) {
        File f = new File(item.path);

        // File.equals compares paths, so this drops the File added for this item.
        Wifi_select_file_to_send_Activity.selectedFiles.remove(f);


        updateSelectionCount();
    }


    private void updateSelectionCount() {
        // The total sums two static activity lists: selectedFiles and the activity's
        // selectedItems, which is not this fragment's field. Two files plus zero items give the
        // label ending " (2)".
        int count = Wifi_select_file_to_send_Activity.selectedFiles.size() + Wifi_select_file_to_send_Activity.selectedItems.size();

        String s = getResources().getString(R.string.selected);

        String originalString = s + " (" + Integer.toString(count) + ")";

        activity.selectedButton.setText(originalString);
    }

    /**
     * The iterator's remove is used so the list can shrink while it is being walked. Paths are
     * non-null because the scan skipped rows without one.
     */
    private void removeItem( ArrayList<MediaItem> selectedObjectsList,MediaItem objectValue){
        Iterator<MediaItem> iter = selectedObjectsList.iterator();
        while (iter.hasNext()) {
            String path = (iter.next()).path;
            if (path.equals(objectValue.path) )
                iter.remove();
        }
    }
}
