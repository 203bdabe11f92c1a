/*
 * Shows the device's video files as a checkable, searchable list and records each selection in two
 * places: the host's selectedVideos list and the static selectedFiles set. onAttach binds to the
 * host. onActivityCreated starts a one-time background MediaStore query that fills and sorts
 * allFiles, after which the UI thread calls setupList to attach the adapter, click handlers and
 * search filter. Tapping a row toggles its check box and both selection stores together, and the
 * selected button shows selectedFiles plus selectedItems. A long press opens the video in an
 * external viewer.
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
 * Lists videos from MediaStore for selection. Choices go into the host's selectedVideos and into
 * the activity's static selectedFiles set.
 */
public class VideoListFragment extends Fragment {

    ListView listView;
    EditText searchBox;
    volatile MediaItemAdapter2 adapter;
    /**
     * Filled on the loader thread and read on the UI thread after runOnUiThread hands over; it is
     * assigned only once per fragment instance.
     */
    volatile ArrayList<MediaItem> allFiles;
    volatile ArrayList<MediaItem> selectedVideos;
    /**
     * Scratch list reused by every search; it is cleared before each filter pass.
     */
    ArrayList<MediaItem> filteredFiles;
    ProgressBar progressBar;
    Context context;
    Handler handler;
    Wifi_select_file_to_send_Activity sendActivity;
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context=context;
        // The host must be Wifi_select_file_to_send_Activity or this cast throws. selectedVideos
        // aliases the activity's list, so checks survive view recreation.
        sendActivity=(Wifi_select_file_to_send_Activity) context;
        selectedVideos=sendActivity.selectedVideos;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.wifi_audio_video, container, false);
        listView = v.findViewById(R.id.listView1);
        searchBox = v.findViewById(R.id.editText1);
        progressBar = v.findViewById(R.id.progressBar2);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        filteredFiles = new ArrayList<MediaItem>();
        // Search stays disabled until setupList has an adapter, because the text watcher calls
        // adapter methods.
        searchBox.setEnabled(false);
        handler = new Handler();
        // allFiles lives as long as the fragment instance, so the query runs once. Later view
        // creations only rebuild the list once it has loaded.
        if (allFiles == null) {
            allFiles = new ArrayList<MediaItem>();
            // The query runs off the UI thread; results reach the views only through the
            // runOnUiThread call at the end.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    ContentResolver cr = context.getContentResolver();
                    String[] projection = new String[]{MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DATA};
                    // The cursor is ordered by DISPLAY_NAME, but the list is re-sorted below by
                    // file name, since that is the name shown.
                    Cursor cur = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                            projection, null, null, MediaStore.Video.Media.DISPLAY_NAME);
                    if (null != cur) {
                        int sizeIndex = cur.getColumnIndex(MediaStore.Video.Media.SIZE);
                        int pathIndex = cur.getColumnIndex(MediaStore.Video.Media.DATA);
                        while (cur.moveToNext()) {
                            // Rows with no path or no file on disk are skipped. The shown name comes
                            // from the path, not from DISPLAY_NAME.
                            if (cur.getString(pathIndex) == null) continue;
                            File testFile=new File(cur.getString(pathIndex));
                            if (testFile.exists()) {
                                String n = testFile.getName();
                                allFiles.add(new MediaItem(n, cur.getLong(sizeIndex), cur.getString(pathIndex)));
                            }
                        }
                        cur.close();
                    }
                    // Case-insensitive order by file name: compareToIgnoreCase puts "beach.mp4"
                    // before "Clip.mp4" ('b' before 'c'), whereas plain compareTo would put "Clip"
                    // first because 'C' (67) is below 'b' (98).
                    Collections.sort(allFiles, new Comparator<MediaItem>() {
                        public int compare(MediaItem obj, MediaItem obj1) {
                            return compareByName(obj, obj1);
                        }

                        public int compareByName(MediaItem item1, MediaItem item2) {
                            return item1.name.compareToIgnoreCase(item2.name);
                        }
                    });
                    sendActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            setupList();
                        }
                    });
                }
            });
            thread.start();
        } else if (adapter != null) {
            setupList();
        }
    }

    private void setupList() {
        // The adapter is built once, over a copy of allFiles, so clearing the adapter during a
        // search never empties allFiles.
        if (adapter == null) {
            adapter = new MediaItemAdapter2(context, R.layout.custum_installed_app_list_layout, new ArrayList<MediaItem>(allFiles), R.drawable.video,selectedVideos,sendActivity.workerHandler);
        }
        listView.setAdapter(adapter);
        progressBar.setVisibility(View.INVISIBLE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                CheckBox checkBox=view.findViewById(R.id.checkBox1);
                // The row's check box decides the direction of the toggle; the host list and the
                // static file set are updated before the box flips.
                if (checkBox.isChecked()) {
                    MediaItem mediaItem=(MediaItem) adapterView.getItemAtPosition(position);
                    // Matching is by path, so every entry with the same path is removed, even when
                    // it is a different MediaItem instance.
                    removeMatchingItem(selectedVideos,mediaItem);
                    removeSelectedFile(mediaItem);
                    checkBox.setChecked(false);
                } else {
                    MediaItem mediaItem=(MediaItem) adapterView.getItemAtPosition(position);
                    selectedVideos.add(mediaItem);
                    addSelectedFile(mediaItem);
                    checkBox.setChecked(true);
                }
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                MediaItem mediaItem=(MediaItem) adapterView.getItemAtPosition(position);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(
                        Uri.fromFile(new File(mediaItem.path)),"video/*");
                startActivity(intent);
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

                filteredFiles.clear();
                // Locale.ROOT lower-casing keeps matching independent of the device language; for
                // example "MP4" matches "holiday.mp4".
                String lowerCase = s.toString().toLowerCase(Locale.ROOT);
                // Empty text restores the full list in allFiles' sorted order.
                if (lowerCase.length() > 0) {
                    Iterator<MediaItem> it = allFiles.iterator();
                    while (it.hasNext()) {
                        MediaItem next = it.next();
                        if (next.name.toLowerCase(Locale.ROOT).contains(lowerCase)) {
                            filteredFiles.add(next);
                        }
                    }
                    adapter.clear();
                    adapter.addItems(filteredFiles);
                    adapter.notifyDataSetChanged();
                } else {
                    adapter.clear();
                    adapter.addItems(allFiles);
                    adapter.notifyDataSetChanged();
                }
            }
        });
        searchBox.setEnabled(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the rows when the fragment returns to the foreground, so they are rebuilt from
        // the adapter's current data.
        if (adapter!=null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void addSelectedFile(MediaItem selectedItem) {
        // The set holds File objects; removeSelectedFile builds a new File from the same path and
        // relies on File equality to find this entry.
        File videoFile = new File(selectedItem.path);
        Wifi_select_file_to_send_Activity.selectedFiles.add(videoFile);
        updateSelectedCount();
    }

    private void removeSelectedFile(MediaItem selectedItem) {
        File videoFile = new File(selectedItem.path);
        Wifi_select_file_to_send_Activity.selectedFiles.remove(videoFile);
        updateSelectedCount();
    }

    private void updateSelectedCount() {
        // The button count adds both stores; for example, 2 selected files plus 1 selected item
        // shows "(3)".
        int itemsSelected=Wifi_select_file_to_send_Activity.selectedFiles.size()+Wifi_select_file_to_send_Activity.selectedItems.size();
        String btnText = this.getResources().getString(R.string.selected) +" (" + Integer.toString(itemsSelected) + ")";
        sendActivity.selectedButton.setText(btnText);
    }

    private void removeMatchingItem(ArrayList<MediaItem> list,MediaItem oldItem) {
        Iterator<MediaItem> iterator=list.iterator();
        while (iterator.hasNext()) {
            MediaItem nextItem=iterator.next();
            if (nextItem.path.equals(oldItem.path)) {
                iterator.remove();
            }
        }
    }
}
