/*
 * Lists installed apps sorted by label, lets the user tick them, and backs up or shares the ticked
 * set, which lives in the activity's selectedPackages. On first creation onActivityCreated loads
 * package names on a background thread, builds a BackupAppAdapter there, and posts setupListeners
 * to the UI thread to wire clicks, long clicks and the label filter. Backup copies each selected
 * app's installed APK to a folder on external storage on another thread, then clears the
 * selection, reloads the adapter's backup list and resets the buttons on the UI thread. Share
 * sends either the APK files or a text of labels and store links. onResume reloads the app list
 * when the system-apps preference changed, and otherwise reloads the backup list when needsRefresh
 * is set.
 */
package quavero.appshare;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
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

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Lists installed apps for selection. Selected package names live in mainActivity.selectedPackages,
 * which is shared with the activity's buttons and the backup adapter.
 */
public class AppListFragment extends Fragment implements ShareCallback {

    ListView listView;
    PackageManager packageManager;
    /**
     * Full label-sorted list of package names, written by background loaders and read on the UI
     * thread. It is null until the first onActivityCreated, and that null check decides whether to
     * load packages or only reattach the existing adapter.
     */
    volatile ArrayList<String> packageNames;
    // Array list to store filtered package manes when filter applied
    ArrayList<String> filteredNames;
    /**
     * Built on the loader thread and only then attached on the UI thread. It can still be null if
     * backup or share runs before the first load finishes, hence the null checks there.
     */
    volatile BackupAppAdapter adapter;

    EditText editText;
    ProgressBar progressBar;

    MainActivity mainActivity;

    /**
     * Created in onActivityCreated on the UI thread, so posts from background threads run on that
     * thread.
     */
    Handler handler;

    Context context;

    // True while the fragment is paused
    boolean paused = true;

    /**
     * The preference value the current list was built with. onResume compares the stored
     * preference against it to decide whether to reload.
     */
    volatile boolean showSystemApps;

    /**
     * Read and reset in onResume. When true, the next resume reloads the adapter's backup list off
     * the UI thread.
     */
    static volatile boolean needsRefresh;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.apps, container, false);
        listView = v.findViewById(R.id.listView1);
        editText = v.findViewById(R.id.editText1);
        progressBar = v.findViewById(R.id.progressBar1);
        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mainActivity = (MainActivity) context;
        this.context = context;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The no-argument Handler binds to the looper of the calling thread, which here is the UI
        // thread.
        handler = new Handler();
        filteredNames = new ArrayList<>();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        showSystemApps = preferences.getBoolean(getResources().getString(R.string.show_system_apps_pref_key), false);

        packageManager = context.getPackageManager();

        // Typing is blocked while the list loads. setupListeners re-enables the field once the
        // adapter is attached.
        editText.setEnabled(false);
        if (packageNames == null) {
            packageNames = new ArrayList<String>();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);

                    // Keying by label makes the list come out sorted by app label. A repeated
                    // label gets trailing spaces until it is free, so every app is kept ("Notes",
                    // "Notes ", then "Notes  ").
                    TreeMap<String, String> labelledPackageNames = new TreeMap<String, String>();
                    for (PackageInfo packageInfo : packageInfos) {
                        // With showSystemApps every package is kept. Otherwise only packages
                        // without FLAG_SYSTEM are listed.
                        if (showSystemApps) {
                            String label = packageInfo.applicationInfo.loadLabel(packageManager).toString();
                            while (labelledPackageNames.containsKey(label)) {
                                label = label + " ";
                            }
                            labelledPackageNames.put(label, packageInfo.packageName);
                        } else {
                            if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                                String label = packageInfo.applicationInfo.loadLabel(packageManager).toString();
                                while (labelledPackageNames.containsKey(label)) {
                                    label = label + " ";
                                }
                                labelledPackageNames.put(label, packageInfo.packageName);
                            }
                        }
                    }
                    // Iterating the TreeMap yields package names in label order, so packageNames
                    // ends up sorted by app label.
                    for (Map.Entry<String, String> entry : labelledPackageNames.entrySet()) {
                        if (entry.getValue() != null)
                            packageNames.add(entry.getValue());
                    }
                    // The adapter gets its own copy of packageNames, so clearing and refilling it
                    // during filtering never changes packageNames. It shares the activity's
                    // selection set and worker handler.
                    adapter = new BackupAppAdapter(context, R.layout.custum_installed_app_list_layout,
                            new ArrayList<>(packageNames), mainActivity.selectedPackages, mainActivity.workerHandler);
                    // setupListeners touches views, so it is posted to the UI thread instead of
                    // running on this loader thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            setupListeners();
                        }
                    });
                }
            }).start();
        } else {
            // When packageNames already exists, the adapter from the earlier load is reattached to
            // the new views without querying packages again.
            setupListeners();

        }

    }


    private void setupListeners() {
        listView.setAdapter(adapter);
        progressBar.setVisibility(View.INVISIBLE);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override

            public void onItemClick(AdapterView<?> adapter, final View view, int position, long arg) {
                // The toggle follows the row's checkbox state and updates the selection set to
                // match. Ticking adds the package name and unticking removes it.
                final CheckBox checkBox = view.findViewById(R.id.checkBox1);
                String packageName;
                if (checkBox.isChecked()) {
                    packageName = (String) adapter.getItemAtPosition(position);
                    mainActivity.selectedPackages.remove(packageName);
                    checkBox.setChecked(false);

                } else {
                    packageName = (String) adapter.getItemAtPosition(position);
                    mainActivity.selectedPackages.add(packageName);
                    checkBox.setChecked(true);
                }
                // Produces the same button text as onButtonsUpdated: with 3 selected, the back-up
                // and share labels each get " (3)" appended. With none selected they revert to the
                // plain labels.
                int size = mainActivity.selectedPackages.size();
                if (size > 0) {
                    String osText = getResources().getString(R.string.back_up) + " (" + Integer.toString(size) + ")";
                    mainActivity.backupButton.setText(osText);
                    mainActivity.shareButton.setText(getResources().getString(R.string.share) + " (" + Integer.toString(size) + ")");
                } else {
                    mainActivity.backupButton.setText(R.string.back_up);
                    mainActivity.shareButton.setText(R.string.share);
                }
            }
        });

        // Opens the system app-details screen for the package. Returning true consumes the long
        // press, so the item click toggle does not also fire.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override

            public boolean onItemLongClick(AdapterView<?> adapter, View view, int position, long arg) {
                try {
                    String packageName = (String) adapter.getItemAtPosition(position);

                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.parse("package:" + packageName));
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
        });

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every text change rebuilds filteredNames from the full packageNames list. A
                // package is kept when its lowercased label contains the lowercased text, so "not"
                // matches "Notes". Packages that are no longer installed are skipped.
                filteredNames.clear();

                // Locale.ROOT keeps lowercasing the same whatever the device locale is, so
                // matching does not shift with language rules.
                String text = s.toString().toLowerCase(Locale.ROOT);
                if (text.length() > 0) {
                    for (String packageName : packageNames) {
                        try {
                            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
                            String label = applicationInfo.loadLabel(packageManager).toString().toLowerCase(Locale.ROOT);
                            if (label.contains(text))
                                filteredNames.add(packageName);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }

                    // The adapter's own list is cleared and refilled, so the view shows only the
                    // matches while packageNames stays complete.
                    adapter.clear();
                    adapter.addPackages(filteredNames);
                    adapter.notifyDataSetChanged();

                } else {
                    // Restore the list with all applications shown
                    adapter.clear();
                    adapter.addPackages(packageNames);
                    adapter.notifyDataSetChanged();
                }
            }
        });
        editText.setEnabled(true);
    }

    @Override
    public void onBackupRequested() {
        // Backup needs at least one selected package and a package manager set by
        // onActivityCreated. Otherwise it only shows a toast.
        if (mainActivity.selectedPackages == null || mainActivity.selectedPackages.isEmpty() || packageManager == null) {
            Toast.makeText(context, R.string.please_seleect_one_item_at_lest, Toast.LENGTH_LONG).show();
            return;
        }

        String state = Environment.getExternalStorageState();
        // Runs only when external storage is mounted for reading and writing. Any other state
        // shows the not-mounted toast.
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            final ProgressDialog progressDialog = new ProgressDialog(context);
            // The dialog is shown here and dismissed only by the final UI-thread post after every
            // package has been handled.
            progressDialog.show();
            progressDialog.setMessage(getResources().getString(R.string.backing_up_));

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Each package is handled on its own: a lookup or copy failure becomes a
                    // toast, and the loop moves on to the next package.
                    for (String packageName : mainActivity.selectedPackages) {
                        try {
                            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
                            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
                            String sourceDir = applicationInfo.sourceDir;
                            // The backup folder sits directly under the external storage root.
                            // mkdir creates only that one level when it is missing.
                            File dir = new File(Environment.getExternalStorageDirectory(), context.getResources().getString(R.string.new_back_up_folder_name));
                            if (!dir.exists())
                                dir.mkdir();

                            String label = applicationInfo.loadLabel(packageManager).toString();
                            // The file name is "<label>_<versionName>.apk", e.g. "Notes_2.1.apk",
                            // with any '/' in the label made '_' so the file stays in the folder.
                            // A null versionName gives "Notes_null.apk". The same label and
                            // version reuse the same file. ApkListAdapter splits at the last '_'
                            // to show the version.
                            String backupName = label.replace('/', '_') + "_" + packageInfo.versionName + ".apk";
                            File outputFile = new File(dir, backupName);

                            final String progressText = context.getResources().getString(R.string.backing_up) + " " + label;
                            // The dialog text is changed on the UI thread because the dialog is a
                            // view owned by that thread.
                            mainActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        progressDialog.setMessage(progressText);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            // On failure copyFile has already deleted the partial file, and the
                            // IOException is reported by the catch below.
                            copyFile(sourceDir, outputFile);
                        } catch (PackageManager.NameNotFoundException | IOException e) {
                            e.printStackTrace();
                            // Shows the exception's toString. The toast is posted through the UI
                            // handler because this code runs on the backup thread.
                            final String label = e.toString();
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, label, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                    // The selection is cleared after the whole loop, whether or not individual
                    // packages failed.
                    mainActivity.selectedPackages.clear();

                    // loadBackupList runs here on the background thread. Only the change
                    // notification is posted to the UI thread.
                    if (adapter != null)
                        adapter.loadBackupList();

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (adapter != null)
                                adapter.notifyDataSetChanged();

                            // The selection is now empty, so this resets both buttons to their
                            // plain labels.
                            onButtonsUpdated(mainActivity.shareButton, mainActivity.backupButton);

                            // calling dismiss() method can still generate exception if dialog is gone by the time the thread calling it
                            if (progressDialog.isShowing()) {
                                try {
                                    progressDialog.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                }
            }).start();

            // Runs right after the thread starts, not after the backup finishes, and only while
            // the fragment is resumed.
            if (mainActivity != null && !paused)
                mainActivity.maybeShowAd();

            // This location toast appears immediately, before any copy completes. Removable
            // storage gets the SD-card wording, otherwise the device-storage wording, each
            // followed by the folder name.
            String savedTo;
            if (Environment.isExternalStorageRemovable()) {
                savedTo = getResources().getString(R.string.saved_to_sdcard) + "/" + getResources().getString(R.string.new_back_up_folder_name);
                Toast.makeText(context, savedTo, Toast.LENGTH_LONG).show();
            } else {
                savedTo = getResources().getString(R.string.saved_to_device_storage) + "/" + getResources().getString(R.string.new_back_up_folder_name);
                Toast.makeText(context, savedTo, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(context, R.string.sdcard_is_not_mounted, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Streams the file in 2048-byte chunks. On an I/O error the streams are closed, the partial
     * copy is deleted and the error goes to the caller, which shows it.
     */
    private void copyFile(String input, File outputFile) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        File inputFile = new File(input);
        try {
            in = new FileInputStream(inputFile);
            in = new BufferedInputStream(in);
            out = new FileOutputStream(outputFile);
            out = new BufferedOutputStream(out);

            byte[] buffer = new byte[2048];
            // read stays at the full 2048. count may be smaller on the last chunk, and the loop
            // ends when read returns -1.
            int read = buffer.length;
            int count;
            while ((count = in.read(buffer, 0, read)) != -1) {
                out.write(buffer, 0, count);
            }

            // On the normal path the input is closed first, then the output is flushed and closed,
            // so buffered bytes reach the file before returning.
            in.close();
            out.flush();
            out.close();
        } catch (IOException e) {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException closeError) {
                closeError.printStackTrace();
            }
            // Deleting the output keeps a truncated APK from being left behind under a valid
            // backup name.
            outputFile.delete();
            throw e;
        }
    }

    @Override
    public void onShareRequested() {
        // Same guard as backup: nothing is shared without a selection and a package manager.
        if (mainActivity.selectedPackages == null || mainActivity.selectedPackages.isEmpty()
                || packageManager == null) {
            Toast.makeText(context, R.string.please_seleect_one_item_at_lest, Toast.LENGTH_LONG).show();
            return;
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // The preference defaults to true, so APK sharing is used unless link sharing has been
        // chosen.
        boolean shareApks =
                preferences.getBoolean(getResources().getString(R.string.share_apps_apk_pref_key), true);

        if (shareApks) {
            // File URIs point at each app's installed APK. Packages that can't be found are
            // skipped, so the list can be shorter than the selection.
            ArrayList<Uri> uris = new ArrayList<>();
            for (String packageName : mainActivity.selectedPackages) {
                try {
                    ApplicationInfo info = packageManager.getApplicationInfo(packageName, 0);
                    String sourceDir = info.sourceDir;
                    Uri uri = Uri.fromFile(new File(sourceDir));
                    uris.add(uri);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }

            Intent i = new Intent();
            i.setAction(Intent.ACTION_SEND_MULTIPLE);
            i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            // A wildcard MIME type plus the read-grant flag lets any receiving app take the files.
            i.setType("*/*");
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(i, getResources().getString(R.string.share_with)));

            // The selection is cleared as soon as the chooser starts, not after the share
            // completes.
            mainActivity.selectedPackages.clear();
            if (adapter != null)
                adapter.notifyDataSetChanged();

            onButtonsUpdated(mainActivity.shareButton, mainActivity.backupButton);

        } else {
            // The message starts with the stored share text or the default string, then adds one
            // line per app: its label, a space, and a store details link ending in the package
            // name.
            StringBuilder message =
                    new StringBuilder(preferences.getString(getResources().getString(R.string.link_shareing_massage_pref_key),
                            getResources().getString(R.string.my_recommende_applications)));
            message.append("\n");
            for (String name : mainActivity.selectedPackages) {
                try {
                    ApplicationInfo applicationInfo = packageManager.getApplicationInfo(name, 0);
                    message.append(applicationInfo.loadLabel(packageManager).toString());
                    message.append(" ");
                    message.append("https://play.google.com/store/apps/details?id=").append(name).append("\n");
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, message.toString());
            shareIntent.setType("text/plain");
            startActivity(Intent.createChooser(shareIntent,
                    getResources().getString(R.string.share_with)));

            mainActivity.selectedPackages.clear();
            if (adapter != null)
                adapter.notifyDataSetChanged();

            onButtonsUpdated(mainActivity.shareButton, mainActivity.backupButton);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // If show system apps changed reload installed package list.
        // Otherwise refresh the list when it has been flagged for a refresh
        boolean showSystemApp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getBoolean(getResources().getString(R.string.show_system_apps_pref_key), false);
        // The stored preference differs from the one the list was built with, so the app list is
        // rebuilt from scratch.
        if (showSystemApp != showSystemApps) {
            showSystemApps = showSystemApp;
            progressBar.setVisibility(View.VISIBLE);
            // Both lists are emptied on the UI thread before the loader thread starts appending,
            // and the filter is cleared and disabled until loadPackages re-enables it.
            packageNames.clear();
            filteredNames.clear();
            editText.setText("");
            editText.setEnabled(false);
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    loadPackages();
                }
            })).start();

        } else {
            // Reloading the backup list runs on a new thread. Only notifyDataSetChanged is posted
            // back to the UI thread.
            if (needsRefresh) {
                try {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                adapter.loadBackupList();
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        adapter.notifyDataSetChanged();
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    }).start();

                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The flag is reset as soon as the thread is started, not when the reload
                // finishes.
                needsRefresh = false;
            }
        }
        // Read by onBackupRequested so that maybeShowAd runs only while this fragment is in front.
        paused = false;
    }

    /**
     * Rebuilds packageNames on the calling background thread with the same label sort and
     * duplicate-label spacing as the first load. It uses the current showSystemApps and appends to
     * the list onResume emptied. A UI-thread post then refills the adapter when one exists, hides
     * the progress bar and re-enables the filter.
     */
    private void loadPackages() {
        List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);

        TreeMap<String, String> labelledPackageNames = new TreeMap<String, String>();
        for (PackageInfo packageInfo : packageInfos) {
            // One condition covers both cases: every package when system apps are shown, otherwise
            // only those without FLAG_SYSTEM.
            if (showSystemApps || (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                String label = packageInfo.applicationInfo.loadLabel(packageManager).toString();
                while (labelledPackageNames.containsKey(label)) {
                    label = label + " ";
                }
                labelledPackageNames.put(label, packageInfo.packageName);
            }

        }
        for (Map.Entry<String, String> entry : labelledPackageNames.entrySet()) {
            if (entry.getValue() != null) {
                packageNames.add(entry.getValue());
            }
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (adapter != null) {
                    adapter.clear();
                    adapter.addPackages(packageNames);
                }

                progressBar.setVisibility(View.INVISIBLE);
                editText.setEnabled(true);
            }
        });
    }

    @Override
    public void onPause() {
        // Setting paused before super.onPause means onBackupRequested stops showing ads as soon as
        // pausing begins.
        paused = true;

        super.onPause();
    }

    @Override
    public void onButtonsUpdated(Button shareButton, Button backupButton) {
        // A null selection set leaves the button labels untouched. Otherwise a count above zero
        // appends " (n)", and zero restores the plain labels.
        if (mainActivity.selectedPackages != null) {
            int selectedPackagesCount = mainActivity.selectedPackages.size();
            if (selectedPackagesCount > 0) {
                backupButton.setText(context.getResources().getString(R.string.back_up) + " (" + Integer.toString(selectedPackagesCount) + ")");
                shareButton.setText(context.getResources().getString(R.string.share) + " (" + Integer.toString(selectedPackagesCount) + ")");

            } else {
                backupButton.setText(R.string.back_up);
                shareButton.setText(R.string.share);
            }
        }
    }

}
