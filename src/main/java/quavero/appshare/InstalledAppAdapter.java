/*
 * Shows one row per installed package, with its icon, its label and version, and a checkbox that
 * is ticked when the package is in the caller's selectedPackages list. Icon and label are loaded
 * synchronously inside getView. The package list passed in is the same list ArrayAdapter stores
 * its items in, so clear() together with addPackages() replaces what the list shows.
 */
package quavero.appshare;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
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

public class InstalledAppAdapter extends ArrayAdapter<String>{

    private List<String> packageNames;
    Context context;
    private int layoutResId;
    private PackageManager packageManager;
    private List<String> selectedPackages;

    InstalledAppAdapter(Context context, int resource, List<String> packagesNames, ArrayList<String> selectedPackages) {
        super(context, resource, packagesNames);
        this.packageNames = packagesNames;
        this.context = context;
        this.layoutResId = resource;
        this.packageManager = context.getPackageManager();
        this.selectedPackages = selectedPackages;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reset because the code below only ever ticks the checkbox, never
        // unticks it.
        if(convertView != null) {
            CheckBox checkBox = convertView.findViewById(R.id.checkBox1);
            checkBox.setChecked(false);
            TextView label = convertView.findViewById(R.id.textView1);
            label.setText("");
            label.setTextColor(Color.BLACK);
        }else{
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(layoutResId, parent, false);
        }

        try{
            // Both lookups throw NameNotFoundException for an uninstalled package; the catch then
            // leaves the row with empty text and an unticked box.
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageNames.get(position), 0);
            PackageInfo packageInfo = packageManager.getPackageInfo(packageNames.get(position), 0);
            ImageView imageView = convertView.findViewById(R.id.imageView1);
            Drawable icon = applicationInfo.loadIcon(packageManager);
            imageView.setImageDrawable(icon);

            TextView textView = convertView.findViewById(R.id.textView1);
            String versionName = packageInfo.versionName;
            textView.setText(applicationInfo.loadLabel(packageManager).toString() + "\n" + context.getResources().getString(R.string.version) + ": " + versionName);

            CheckBox checkBox = convertView.findViewById(R.id.checkBox1);
            if(selectedPackages.contains(packageNames.get(position))){
                checkBox.setChecked(true);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return convertView;
    }

    /**
     * Appends to the same list the superclass holds, but does not notify the view; callers follow
     * it with notifyDataSetChanged().
     */
    public void addPackages(Collection<? extends String> newPackages) {
        packageNames.addAll(newPackages);
    }
}
