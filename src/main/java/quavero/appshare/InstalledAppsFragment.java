/*
 * Lists installed apps so they can be picked for sending. On first creation, a background thread
 * reads the installed packages, drops system apps unless the preference allows them, orders them
 * by label, and posts setupList to the UI thread. Ticking a row updates the activity's
 * selectedPackages, adds or removes a SelectedFile for the app's APK in the activity's static
 * selectedItems, and refreshes the count on the activity's selected button. The search box stays
 * disabled until the list is ready. onResume reloads the list when the show-system-apps preference
 * has changed.
 */
package quavero.appshare;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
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
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class InstalledAppsFragment extends Fragment{

    /**
     * The full, label-sorted list of package names. It is filled by worker threads and read on the
     * UI thread, and search filters from it.
     */
    volatile ArrayList<String> packageNames;
    volatile InstalledAppAdapter adapter;
    ListView listView;
    PackageManager packageManager;
    EditText searchBox;
    ProgressBar progressBar;
    ArrayList<String> filteredNames;
    /**
     * The same list object as the host activity's, so both sides see the same ticks.
     */
    volatile ArrayList<String> selectedPackages;
    volatile boolean showSystemApps;
    Handler handler;
    Wifi_select_file_to_send_Activity activity;
    Context context;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wifi_apps, container, false);
        listView = view.findViewById(R.id.listView1);
        searchBox = view.findViewById(R.id.editText1);
        progressBar = view.findViewById(R.id.progressBar1);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // The host must be Wifi_select_file_to_send_Activity; any other host makes this cast throw
        // a ClassCastException.
        activity = (Wifi_select_file_to_send_Activity) context;
        selectedPackages = activity.selectedPackages;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Created on the UI thread, so runnables the loader thread posts to it run on the UI
        // thread.
        handler = new Handler();
        filteredNames = new ArrayList<>();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        String key = getResources().getString(R.string.show_system_apps_pref_key);
        showSystemApps = prefs.getBoolean(key, false);
        packageManager = context.getPackageManager();

        searchBox.setEnabled(false);

        // If the fragment instance survives while its view is rebuilt, packageNames and adapter
        // are kept, and only setupList runs to wire them to the new views.
        if(packageNames == null) {
            packageNames = new ArrayList<>();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    List<PackageInfo> packageInfoList = packageManager.getInstalledPackages(0);
                    // The TreeMap keys are labels, so iterating it yields packages in
                    // case-sensitive label order; for example "Zed" comes before "apple".
                    TreeMap<String, String> apps = new TreeMap<>();

                    for (PackageInfo pi : packageInfoList) {
                        if(showSystemApps){
                            String appName = pi.applicationInfo.loadLabel(packageManager).toString();
                            // Adding spaces until the key is free stops an app with the same
                            // label from overwriting an earlier one.
                            while(apps.containsKey(appName))
                                appName += " ";
                            apps.put(appName, pi.packageName);
                        }else {
                            if ((pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                                String appName = pi.applicationInfo.loadLabel(packageManager).toString();
                                while(apps.containsKey(appName))
                                    appName += " ";
                                apps.put(appName, pi.packageName);
                            }
                        }
                    }

                    for(Map.Entry<String, String> app : apps.entrySet()){
                        if(app.getValue() != null)
                            packageNames.add(app.getValue());
                    }

                    // setupList touches views, so it is posted back to the UI thread's handler.
                    handler.post(new Runnable() {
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
        // The adapter gets a copy of the list, because search calls adapter.clear(); sharing the
        // list would wipe packageNames.
        if(adapter == null)
            adapter = new InstalledAppAdapter(context, R.layout.custum_installed_app_list_layout, new ArrayList<String>(packageNames), selectedPackages);

        listView.setAdapter(adapter);
        progressBar.setVisibility(View.INVISIBLE);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CheckBox checkBox = view.findViewById(R.id.checkBox1);
                // The checkbox state decides the toggle, which is why getView must reset it on
                // recycled rows.
                if(checkBox.isChecked()) {
                    String packageName = (String) parent.getItemAtPosition(position);
                    selectedPackages.remove(packageName);
                    deselectPackageFile(packageName);
                    checkBox.setChecked(false);
                }else{
                    String packageName = (String) parent.getItemAtPosition(position);
                    selectedPackages.add(packageName);
                    selectPackageFile(packageName);
                    // selectPackageFile removes the package again if its APK could not be queued,
                    // so the box is set from the list rather than set to true.
                    checkBox.setChecked(selectedPackages.contains(packageName));
                }
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    String packageName = (String) parent.getItemAtPosition(position);
                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // Opens the system app-details screen for the long-pressed package.
                    intent.setData(Uri.parse("package:" + packageName));
                    startActivity(intent);
                }catch (Exception e){
                    e.printStackTrace();
                }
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
                filteredNames.clear();
                String search_string = s.toString().toLowerCase(Locale.ROOT);
                // A non-empty query keeps packages whose lowercase label contains it; for example
                // "cam" matches "Camera". Labels are reloaded from PackageManager on every
                // keystroke, and packages that have since been uninstalled are skipped.
                if(search_string.length() > 0 ) {
                    filteredNames.clear();
                    for (String packageName : packageNames) {
                        try {
                            String app_name = packageManager.getApplicationInfo(packageName,0).loadLabel(packageManager).toString().toLowerCase(Locale.ROOT);
                            if (app_name.contains(search_string))
                                filteredNames.add(packageName);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    adapter.clear();
                    adapter.addPackages(filteredNames);
                    adapter.notifyDataSetChanged();
                }else{
                    adapter.clear();
                    // An empty query restores every package from the master list.
                    adapter.addPackages(packageNames);
                    adapter.notifyDataSetChanged();
                }
            }
        });

        searchBox.setEnabled(true);
    }

    /**
     * Queues the app's installed APK (its sourceDir), to be shown as its label plus ".apk".
     */
    private void selectPackageFile(String packageName){

        try {
            File file = new File(packageManager.getApplicationInfo(packageName, 0).sourceDir);
            String appName = packageManager.getApplicationInfo(packageName,0).loadLabel(packageManager).toString() + ".apk";
            Wifi_select_file_to_send_Activity.selectedItems.add(new SelectedFile(file, appName));
        } catch (Exception e) {
            e.printStackTrace();
            // A package that is gone stays unticked, as no APK was queued for it.
            selectedPackages.remove(packageName);
        }

        updateSelectedCount();
    }

    /**
     * Finds the queued entry whose absolute path equals the app's sourceDir. If several match,
     * only the last one is removed.
     */
    private void deselectPackageFile(String packageName){
        SelectedFile toBeRemoved = null;
        try {
            String sourcePath = packageManager.getApplicationInfo(packageName, 0).sourceDir;

            for(SelectedFile selectedFile : Wifi_select_file_to_send_Activity.selectedItems){
                if(selectedFile.file.getAbsolutePath().equals(sourcePath))
                    toBeRemoved = selectedFile;
            }
            if(toBeRemoved != null)
                Wifi_select_file_to_send_Activity.selectedItems.remove(toBeRemoved);

        } catch (Exception e) {
            e.printStackTrace();
        }

        updateSelectedCount();
    }

    /**
     * For example, 2 chosen files and 3 chosen apps give the "selected" string followed by " (5)".
     */
    private void updateSelectedCount(){
        // update count
        int selectedCount = Wifi_select_file_to_send_Activity.selectedFiles.size() + Wifi_select_file_to_send_Activity.selectedItems.size();
        String btnText = getResources().getString(R.string.selected) + " (" + Integer.toString(selectedCount) + ")";
        activity.selectedButton.setText(btnText);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Redraws the rows so the ticks match the shared selection, which may have changed while
        // the fragment was paused.
        if(adapter != null)
            adapter.notifyDataSetChanged();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        String key = getResources().getString(R.string.show_system_apps_pref_key);
        boolean show_system_pref = prefs.getBoolean(key, false);
        // A reload happens only when the preference differs from the value used for the current
        // list.
        if(show_system_pref != showSystemApps){
            showSystemApps = show_system_pref;
            progressBar.setVisibility(View.VISIBLE);
            packageNames.clear();
            filteredNames.clear();
            // Clearing the text makes the search watcher, when one is attached, refill the adapter
            // from the packageNames list that was just emptied.
            searchBox.setText("");
            searchBox.setEnabled(false);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    loadPackages();
                }
            }).start();
        }
    }

    /**
     * As in the first load, a repeated label gets spaces until it is free, so every package is kept.
     */
    private void loadPackages(){
        List<PackageInfo> packageInfoList = packageManager.getInstalledPackages(0);
        TreeMap<String, String> apps = new TreeMap<>();

        for (PackageInfo pi : packageInfoList) {
            // The same filter as in the first load, folded into one condition: keep every app when
            // system apps are shown, otherwise only those without FLAG_SYSTEM.
            if(showSystemApps || (pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0){
                String appName = pi.applicationInfo.loadLabel(packageManager).toString();
                while(apps.containsKey(appName))
                    appName += " ";
                apps.put(appName, pi.packageName);
            }
        }

        for(Map.Entry<String, String> app : apps.entrySet()){
            if(app.getValue() != null)
                packageNames.add(app.getValue());
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                // adapter is null when setupList has not run yet; in that case only the progress
                // bar and search box are updated here.
                if(adapter != null){
                    adapter.clear();
                    adapter.addPackages(packageNames);
                    adapter.notifyDataSetChanged();
                }
                progressBar.setVisibility(View.INVISIBLE);
                searchBox.setEnabled(true);
            }
        });
    }
}
