/*
 * Shows one row per package name, with a checkbox, the app label and version, and an icon that is
 * loaded off the UI thread. When the adapter is built, it reads the backup folder on external
 * storage into a list of "name_version.apk" file names. getView builds the same form of name for
 * each installed app and shows the label in green when a backup file of that name exists. Icons
 * are posted as IconLoader tasks to a handler the caller supplies, along with a main-looper
 * handler. Selection state lives in the caller's selectedPackages list, which this adapter only
 * reads.
 */
package quavero.appshare;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class BackupAppAdapter extends ArrayAdapter<String>{

    private List<String> packageNames;
    Context context;
    private int layoutResId;
    private PackageManager packageManager;
    /**
     * Backup file names, all in "name_version.apk" form, so that getView can test them with a
     * plain contains() against the name it builds.
     */
    private ArrayList<String> backupFileNames;
    /**
     * This is the caller's own list, not a copy, so ticks made elsewhere show up on the next
     * redraw.
     */
    private ArrayList<String> selectedPackages;
    private Handler iconLoaderHandler;
    /**
     * Placeholder shown until the icon loader delivers an icon; it stays null if the system
     * drawable could not be loaded.
     */
    private Drawable defaultIcon = null;
    private Handler mainHandler;

    BackupAppAdapter(Context context, int resource, List<String> packageNames, ArrayList<String> selectedPackages, Handler iconLoader) {
        super(context, resource, packageNames);
        this.packageNames = packageNames;
        this.context = context;
        this.layoutResId = resource;
        this.packageManager = context.getPackageManager();
        backupFileNames = new ArrayList<>();
        // This call must come after packageManager and backupFileNames are assigned, because
        // loadBackupList uses both.
        loadBackupList();
        this.selectedPackages = selectedPackages;
        this.iconLoaderHandler = iconLoader;
        // Bound to the context's main looper and handed to every IconLoader task, whichever thread
        // the iconLoaderHandler runs on.
        mainHandler = new Handler(context.getMainLooper());
        try {
            defaultIcon = ContextCompat.getDrawable(context, android.R.drawable.sym_def_app_icon);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // A recycled row may still be ticked or green from an earlier package, and the code below
        // only ever sets those states, never clears them, so the row is reset here first.
        if(convertView != null) {
            holder = (ViewHolder) convertView.getTag();
            holder.checkBox.setChecked(false);
            holder.label.setText("");
            holder.label.setTextColor(Color.BLACK);
        }else{

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(layoutResId, parent, false);

            CheckBox checkBox = convertView.findViewById(R.id.checkBox1);
            TextView label = convertView.findViewById(R.id.textView1);
            ImageView icon = convertView.findViewById(R.id.imageView1);

            // store the holder with the view.
            holder = new ViewHolder(checkBox, label, icon);
            convertView.setTag(holder);
        }

        // The icon is set back to the placeholder before the async load, so a recycled row does
        // not briefly show the previous app's icon.
        holder.icon.setImageDrawable(defaultIcon);

        try{
            String packageName = packageNames.get(position);
            // Throws NameNotFoundException when the package is no longer installed; the catch then
            // leaves the row with empty text and the placeholder icon.
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);

            TextView textView = convertView.findViewById(R.id.textView1);
            String versionName = packageInfo.versionName;
            String appName = packageInfo.applicationInfo.loadLabel(packageManager).toString();
            textView.setText(appName + "\n" + context.getResources().getString(R.string.version) + ": " + versionName);

            // Same naming scheme that loadBackupList produces; for example, label "A/B" at version
            // "1.2" gives "A_B_1.2.apk".
            String backupName = appName.replace('/', '_') + "_" + versionName + ".apk";
            if(backupFileNames.contains(backupName)){
                textView.setTextColor(Color.rgb(15,130,15));
            }

            CheckBox checkBox = convertView.findViewById(R.id.checkBox1);
            if(selectedPackages.contains(packageName)){
                checkBox.setChecked(true);
            }

            // The icon view is tagged with its package before the load is posted.
            holder.icon.setTag(packageName);
            iconLoaderHandler.post(new IconLoader(mainHandler, holder.icon, null, packageManager, packageInfo.applicationInfo));
        }catch (Exception e){
            e.printStackTrace();
        }

        return convertView;
    }

    public void addPackages(Collection<? extends String> newPackages) {
        packageNames.addAll(newPackages);
    }

    class ViewHolder {
        CheckBox checkBox;
        TextView label;
        ImageView icon;

        ViewHolder(CheckBox checkBox, TextView textView, ImageView imageView){
            this.checkBox = checkBox;
            this.label = textView;
            this.icon = imageView;
        }
    }

    /**
     * Rebuilds backupFileNames from the backup folder, keeping only files that end in ".apk". A
     * name that already contains "_" is taken as it is. Otherwise the version is read from the
     * archive and put before the extension, so "Foo.apk" at version "2.0" becomes "Foo_2.0.apk".
     * If the archive cannot be parsed, or an exception is thrown, the original name is added
     * unchanged.
     */
    void loadBackupList(){
        backupFileNames.clear();
        File backupFolder = new File(Environment.getExternalStorageDirectory(), context.getResources().getString(R.string.new_back_up_folder_name));
        String[] fileNames = backupFolder.list();

        // list() returns null when the folder is missing or unreadable, which leaves the list
        // empty.
        if(fileNames == null) return;

        for(int i=0; i<fileNames.length; i++){
            if(fileNames[i].endsWith(".apk")){
                if(!fileNames[i].contains("_")){
                    try {
                        String apkPath = new File(backupFolder, fileNames[i]).getAbsolutePath();
                        PackageInfo packageInfo = packageManager.getPackageArchiveInfo(apkPath, 0);
                        if(packageInfo != null){
                            packageInfo.applicationInfo.sourceDir = apkPath;
                            packageInfo.applicationInfo.publicSourceDir = apkPath;
                            String versionName = packageInfo.versionName;
                            fileNames[i] = fileNames[i].substring(0, fileNames[i].lastIndexOf(".apk")) + "_" + versionName + ".apk";
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
                backupFileNames.add(fileNames[i]);
            }
        }
    }
}
