/*
 * Shows backed-up APK files from one directory as list rows. Each row gets a label built from its
 * file name and starts with the generic app icon. An IconLoader is then posted to the worker
 * handler to read the archive's real icon and hand it back through a handler on the main looper.
 * The ImageView's tag holds the row's absolute APK path, so a loader whose view has since been
 * recycled for another row can tell and skip it.
 */
package quavero.appshare;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.Collection;
import java.util.List;

public class ApkListAdapter extends ArrayAdapter<String> {

    private int layoutResId;
    private List<String> items;
    private File directory;
    private Drawable defaultIcon = null;
    private PackageManager packageManager;
    Context context;

    private Handler mainHandler;
    private Handler workerHandler;

    ApkListAdapter(Context context, int layoutResId, List<String> items, File directory, Handler workerHandler) {
        super(context, layoutResId, items);
        this.layoutResId = layoutResId;
        this.items = items;
        this.directory = directory;
        packageManager = context.getPackageManager();
        this.context = context;
        this.workerHandler = workerHandler;
        this.mainHandler = new Handler(context.getMainLooper());

        // If this lookup throws, defaultIcon stays null and new rows start with no image until
        // their loader finishes.
        try {
            defaultIcon = ContextCompat.getDrawable(context, android.R.drawable.sym_def_app_icon);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View v;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(layoutResId, parent, false);
        } else {
            ((TextView) convertView.findViewById(R.id.textView1)).setText("");
            v = convertView;
        }

        final ImageView imageView = v.findViewById(R.id.imageView1);
        imageView.setImageDrawable(defaultIcon);

        try {
            File apkFile = new File(directory, items.get(position));
            String apkPath = apkFile.getAbsolutePath();

            String apkFileName = items.get(position);
            // Takes the text before the last ".apk". A name without ".apk" makes lastIndexOf
            // return -1, so substring throws and the outer catch leaves the row blank with the
            // default icon.
            String displayText = apkFileName.substring(0, apkFileName.lastIndexOf(".apk"));
            // Splits at the last '_' to match the backup naming: "Notes_2.1.apk" becomes "Notes"
            // on one line and the version string plus ": 2.1" on the next. With no '_' the stem is
            // shown as is.
            int separator = displayText.lastIndexOf('_');
            if (separator >= 0) {
                try {
                    String version = displayText.substring(separator + 1);
                    displayText = displayText.substring(0, separator) + '\n' + context.getResources().getString(R.string.version) + ": " + version;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            ((TextView) v.findViewById(R.id.textView1)).setText(displayText);

            // Load icon in a worker thread and display it once loaded
            imageView.setTag(apkPath);
            // The tag must be set before posting, because the loader compares it with apkPath both
            // on the worker thread and again before setting the icon.
            workerHandler.post(new IconLoader(mainHandler,imageView,apkPath,packageManager,null));

        } catch (Exception e) {
            e.printStackTrace();
        }
        return v;
    }

    /**
     * Appends to the items list that getView indexes by position. No change notification is sent
     * here, so the caller has to call notifyDataSetChanged.
     */
    void addItems(Collection<? extends String> files) {
        items.addAll(files);
    }
}
