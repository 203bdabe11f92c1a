/*
 * Lists the device's videos from MediaStore so that several can be shared at once. On first
 * creation, a background thread queries the video paths, keeps only rows whose file exists, sorts
 * them by file name ignoring case, and builds the list on the UI thread. A tap toggles a video in
 * the activity's selectedVideos and refreshes the share button count; a long press opens the video
 * in a viewer; the search box filters by file name. performShare sends every selected video as a
 * file URI through a chooser, then clears the selection.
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

public class VideoListFragment2 extends Fragment implements ShareControl{

    /**
     * The full sorted list, filled on the worker thread; search filters from it.
     */
    volatile ArrayList<MediaItem> videos;
    volatile MediaItemAdapter adapter;
    ListView listView;
    EditText searchBox;
    ProgressBar progressBar;
    ArrayList<MediaItem> filteredVideos;
    /**
     * Taken from the activity, so both see the same selection.
     */
    ArrayList<MediaItem> selectedVideos;
    Context context;
    MainActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.audio, container, false);
        listView = view.findViewById(R.id.listView1);
        searchBox = view.findViewById(R.id.editText1);
        progressBar = view.findViewById(R.id.progressBar2);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // The host must be MainActivity, or this cast throws a ClassCastException.
        activity = (MainActivity) context;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        filteredVideos = new ArrayList<>();
        selectedVideos = activity.selectedVideos;
        searchBox.setEnabled(false);

        // Only a new fragment instance queries MediaStore; a kept instance only rebinds its
        // existing adapter to the new views.
        if(videos == null){
            videos = new ArrayList<>();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    ContentResolver resolver = context.getContentResolver();
                    String[] columns = { MediaStore.Video.Media.DISPLAY_NAME,
                            MediaStore.Video.Media.SIZE,
                            MediaStore.Video.Media.DATA,
                    };
                    // query() may return null, which is handled below by showing an empty list.
                    Cursor cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, columns, null, null, MediaStore.Video.Media.DISPLAY_NAME);

                    if(cursor != null){
                        int sizeIndex = cursor.getColumnIndex(MediaStore.Video.Media.SIZE);
                        int pathIndex = cursor.getColumnIndex( MediaStore.Video.Media.DATA);
                        while(cursor.moveToNext()){
                            // Rows with no path or no file on disk are skipped, because
                            // MediaStore can keep stale entries.
                            if (cursor.getString(pathIndex) == null) continue;
                            File file = new File(cursor.getString(pathIndex));
                            if(file.exists()){
                                // The shown name comes from the file path, not from the
                                // DISPLAY_NAME column.
                                String name = file.getName();
                                long size = cursor.getLong(sizeIndex);
                                String path = cursor.getString(pathIndex);

                                videos.add(new MediaItem(name, size, path));
                            }
                        }
                        cursor.close();
                    }

                    // Sorting ignores case, so "apple.mp4" comes before "Zoo.mp4".
                    Collections.sort(videos, new Comparator<MediaItem>() {
                        @Override
                        public int compare(MediaItem o1, MediaItem o2) {
                            return compareByName(o1, o2);
                        }

                        public int compareByName(MediaItem o1, MediaItem o2){
                            return o1.name.compareToIgnoreCase(o2.name);
                        }
                    });

                    // setupList touches views, so it must run on the UI thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setupList();
                        }
                    });

                }
            }).start();
        }else if(adapter != null){
            setupList();
        }
    }

    private void setupList(){
        if(adapter == null)
            adapter = new MediaItemAdapter(context, R.layout.custum_installed_app_list_layout, new ArrayList<MediaItem>(videos), R.drawable.video, selectedVideos, activity.workerHandler);

        listView.setAdapter(adapter);
        progressBar.setVisibility(View.INVISIBLE);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CheckBox checkBox = view.findViewById(R.id.checkBox1);
                if(checkBox.isChecked()){
                    MediaItem selectedItem = (MediaItem) parent.getItemAtPosition(position);
                    // Unticking goes through the activity's removeItem, while ticking adds
                    // straight to the shared list.
                    activity.removeItem(selectedItem, selectedVideos);
                    checkBox.setChecked(false);
                }else{
                    MediaItem selectedItem = (MediaItem) parent.getItemAtPosition(position);
                    selectedVideos.add(selectedItem);
                    checkBox.setChecked(true);
                }
                updateShareButton(activity.shareButton);
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                MediaItem selectedItem = (MediaItem) parent.getItemAtPosition(position);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(new File(selectedItem.path)), "video/*");
                startActivity(intent);
                return true;
            }
        });

        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                filteredVideos.clear();
                String search_string = s.toString().toLowerCase(Locale.ROOT);
                // A non-empty query keeps videos whose lowercase file name contains it; for
                // example "trip" matches "Trip_2.mp4". An empty query shows all of them again.
                if(search_string.length() > 0 ) {
                    for (MediaItem item : videos) {
                        if(item.name.toLowerCase(Locale.ROOT).contains(search_string))
                            filteredVideos.add(item);
                    }
                    adapter.clear();
                    adapter.addItems(filteredVideos);
                    adapter.notifyDataSetChanged();
                }else{
                    adapter.clear();
                    adapter.addItems(videos);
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
        if(selectedVideos != null && !selectedVideos.isEmpty()) {
            ArrayList<Uri> uris = new ArrayList<>();

            for (MediaItem selected : selectedVideos) {
                File file = new File(selected.path);
                // Each selected path is shared as a file URI, in selection order.
                Uri uri = Uri.fromFile(file);
                uris.add(uri);
            }

            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            shareIntent.setType("video/*");
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_with)));

            // The selection is cleared as soon as the chooser starts. The button goes back to its
            // plain label, and the rows are redrawn.
            selectedVideos.clear();
            updateShareButton(activity.shareButton);
            if(adapter != null)
                adapter.notifyDataSetChanged();
        }else{
            Toast.makeText(context, R.string.please_seleect_one_item_at_lest, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void updateShareButton(Button shareButton) {
        // For example, 3 selected videos give the share string followed by " (3)"; with none
        // selected, the plain share string is shown.
        if(selectedVideos != null && selectedVideos.size() > 0) {
            shareButton.setText(getResources().getString(R.string.share) + " (" + Integer.toString(selectedVideos.size()) + ")");
        }
        else{
            shareButton.setText(R.string.share);
        }
    }
}
