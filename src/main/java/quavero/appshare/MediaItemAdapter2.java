/*
 * Turns MediaItem rows into list rows for the audio and image pickers. Each row shows the name, a
 * size line in MB or KB and a checkbox ticked when the item's path is in the shared selected list.
 * The thumbnail starts as a placeholder. When the placeholder is the image default, a
 * ThumbnailLoader is posted to a worker handler, along with a main-thread handler. The item list
 * passed in is shared with ArrayAdapter, so clear() and addItems change the same list.
 */
package quavero.appshare;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MediaItemAdapter2 extends ArrayAdapter<MediaItem> {

    Context context;
    /**
     * The same list object given to the superclass, so ArrayAdapter's clear() and addItems here
     * both act on it.
     */
    private List<MediaItem> items;

    private int thumbnailResId;
    /**
     * Bound to the main looper, so work posted to it runs on the UI thread. It is handed to each
     * ThumbnailLoader.
     */
    private Handler mainHandler;

    /**
     * The fragment's selection list. It is read on every getView to decide the tick.
     */
    private volatile ArrayList<MediaItem> selected;
    private Handler thumbHandler;

    private Drawable placeholder;
    int layoutId;

    MediaItemAdapter2(Context context, int layoutId, List<MediaItem> items, int thumbnailResourceId,ArrayList<MediaItem> selected, Handler thumbHandler) {
        super(context, layoutId, items);

        this.context = context;
        this.layoutId = layoutId;
        this.items = items;

        this.thumbnailResId = thumbnailResourceId;
        this.mainHandler = new Handler(context.getMainLooper());

        this.selected = selected;

        this.thumbHandler = thumbHandler;
        // Loaded once and reused as every row's initial image.
        this.placeholder = context.getResources().getDrawable(thumbnailResourceId);

    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView;

        // A recycled row may still show another item's tick and text, so both are reset before the
        // row is filled.
        if (convertView != null) {

            rowView = convertView;

            // Get handles to the host objects in the view and reset them to default state.
            CheckBox c = rowView.findViewById(R.id.checkBox1);
            c.setChecked(false);
            TextView t = rowView.findViewById(R.id.textView1);
            t.setText("");


        } else {
            // else we create a new view
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflate the view for inflater
            rowView = inflater.inflate(layoutId, parent, false);

        }

        final ImageView imageView = rowView.findViewById(R.id.imageView1);
        // Replaces any thumbnail left on a recycled row until a new one is set.
        imageView.setImageDrawable(placeholder); // Use the default icon first.
        MediaItem item = items.get(position);

        TextView txt=rowView.findViewById(R.id.textView1);

        //set size للصور من اكثر من ١ ميجا
        String size= "";
        // Sizes of 1 MiB or more are shown in whole MB: integer division drops the fraction. For
        // example, 3,500,000 bytes gives 3, displayed as "3.0 MB".
        if(items.get(position).size >= 1048576){
            long s=items.get(position).size/1048576;
            size = item.name +  "\n"+context.getResources().getString(R.string.size) +":"+Double.toString(s) + " " + "MB";
        }

        //set sizeللصور من اقل من ١ ميجا

        if(items.get(position).size < 1048576){
            // Smaller sizes are shown in whole KB. For example, 500,000 bytes gives 488 KB, and
            // anything under 1024 bytes shows 0 KB.
            long s=items.get(position).size/1024;
            size =item.name + "\n"+context.getResources().getString(R.string.size) +":"+Long.toString(s) + " " + "KB";
        }

        txt.setText(size);

        CheckBox cb = rowView.findViewById(R.id.checkBox1);
        // Items are matched by path, not by identity, so an equal item from another list still
        // shows as ticked.
        if (isSelected(selected,item)) {
            cb.setChecked(true);
        }

        // Only the image list passes this placeholder, so only image rows request thumbnails.
        if (thumbnailResId == R.drawable.image_default) {
            //thumbnail
            try {
                String filePath = items.get(position).path;

                // Tags the view with the path it now shows, since a recycled view can be reused
                // for another file before its thumbnail task runs.
                imageView.setTag(filePath);
                thumbHandler.post(new ThumbnailLoader(context, filePath, imageView, items.get(position).getId(), mainHandler));


            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return rowView;
    }

    /**
     * Appends straight to the shared list. Callers must call notifyDataSetChanged afterwards, as
     * the search code does.
     */
    public void addItems(Collection<? extends MediaItem> collection) {
        items.addAll(collection);
    }

    /**
     * Linear scan by path, called once per row drawn, so its cost grows with the size of the
     * selection.
     */
    private boolean isSelected(ArrayList<MediaItem> selectedObjectsList, MediaItem objectValue) {
        for (MediaItem item : selectedObjectsList) {
            if (item.path.equals(objectValue.path)) {
                return true;
            }
        }
        return false;
    }

}
