/*
 * Lists the APK files in the backup folder in external storage, sorted case-insensitively. A tap
 * opens the system installer, a long press deletes the file after confirmation, and the search box
 * filters by substring. apkNames holds the full list, and the adapter holds a copy that each
 * search replaces. A successful delete updates both. A background HandlerThread is started for the
 * adapter's handler and quit in onDestroy. On first creation a note about the new backup folder
 * may appear, and after recreation the saved search text is restored instead.
 */
package quavero.appshare;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class Archived_apps_activity extends AppCompatActivity {

    /**
     * Full sorted list of .apk names; every search rebuilds the adapter from it, so it must drop
     * deleted names too.
     */
    volatile ArrayList<String> apkNames;
    /**
     * Reused buffer for the current search result, cleared at the start of each pass before the
     * adapter is refilled from it.
     */
    ArrayList<String> filteredNames;
    File backupFolder;
    volatile ApkListAdapter adapter;
    EditText searchBox;
    ListView listView;
    PackageManager packageManager;
    HandlerThread workerThread;
    Handler workerHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.archived_apps);
        View adView = findViewById(R.id.adView);
        AdController adController = new AdController(this, adView, null);
        adController.loadAdsByConsent();
        // The thread's looper backs workerHandler, which is handed to the adapter, and onDestroy
        // quits the thread.
        workerThread = new HandlerThread("BT");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
        listView = findViewById( R.id.listView1);
        searchBox = findViewById( R.id.editText1);
        backupFolder = new File(Environment.getExternalStorageDirectory(),
                getResources().getString(R.string.new_back_up_folder_name));
        apkNames = new ArrayList<String>();
        filteredNames = new ArrayList<>();
        packageManager = getPackageManager();
        // The box is disabled while the list is built and re-enabled afterwards either way, but
        // when the folder is missing or has no entries no TextWatcher is attached, so typing
        // filters nothing.
        searchBox.setEnabled(false);
        if(backupFolder.exists()){
            // list returns null on an I/O error or when the path is not a directory, and that
            // case, like an empty folder, shows the toast.
            String[] names = backupFolder.list();
            if(names != null && names.length > 0){
                for( int i=0; i < names.length; i++){
                    // The suffix check is case-sensitive, so "Tool.APK" would not be listed.
                    if(names[i].endsWith(".apk")){
                        apkNames.add(names[i]);
                    }
                }
                Collections.sort(apkNames, String.CASE_INSENSITIVE_ORDER); // sorting and ignore case
                // The adapter gets its own copy, so adapter.clear() during a search does not empty
                // apkNames.
                adapter = new ApkListAdapter(this, R.layout.custum_archived_apps_list, new ArrayList<>(apkNames), backupFolder, workerHandler);
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        // The name is read from the adapter, so the position maps into the
                        // filtered list while a search is active.
                        String apkName = (String) adapterView.getItemAtPosition(i);
                        File apkFile = new File(backupFolder,apkName);
                        // From API 14 the install action takes a file URI, while older versions
                        // use ACTION_VIEW with the MIME type looked up for "apk". In both branches
                        // a failure to start the activity is only printed.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                            // for API 14
                            Intent promptInstall = new Intent(Intent.ACTION_INSTALL_PACKAGE)
                                    .setData(Uri.fromFile(apkFile));
                            try {
                                startActivity(promptInstall);
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        } else {
                            Intent promptInstall = new Intent(Intent.ACTION_VIEW);
                            String extension = "apk";
                            MimeTypeMap myMime = MimeTypeMap.getSingleton();
                            String newMimeType = myMime.getMimeTypeFromExtension(extension);
                            promptInstall.setDataAndType(Uri.fromFile(apkFile),newMimeType);
                            try {
                                startActivity(promptInstall);
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }

                    }
                });

                listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                        final String name = (String) adapterView.getItemAtPosition(i);
                        final File delet_file = new File(backupFolder,name);
                        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(Archived_apps_activity.this);
                        alertBuilder.setTitle(R.string.delet);
                        // The confirmation message uses the row's visible label from textView1
                        // rather than the file name.
                        TextView text = view.findViewById(R.id.textView1);
                        String message = getResources().getString(R.string.do_you_want_to_delet)+ " "
                                + text.getText() + " ?";
                        alertBuilder.setMessage(message);
                        alertBuilder.setNegativeButton(R.string.cancel,null);
                        alertBuilder.setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The list, the adapter and the needsRefresh flag on
                                // AppListFragment are changed only when the file was actually
                                // removed from disk.
                                boolean delet_ok = delet_file.delete();
                                if(delet_ok) {
                                    // remove(Object) drops the first equal name, and names in one
                                    // folder are unique, so exactly that entry goes.
                                    apkNames.remove(name);
                                    adapter.remove(name);
                                    adapter.notifyDataSetChanged();
                                    AppListFragment.needsRefresh = true;
                                }
                            }
                        });
                        alertBuilder.show();
                        return true;
                    }
                });

                searchBox.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        filteredNames.clear();
                        // Query and names are both lowercased with Locale.ROOT, so matching does
                        // not depend on the device language. For example, "MAP" matches
                        // "Maps_2.apk".
                        String text = editable.toString().toLowerCase(Locale.ROOT);
                        // An empty query restores the full list directly instead of running the
                        // substring loop.
                        if(text.length()>0){
                            for(String name : apkNames){
                                try {
                                    String n = name.toLowerCase(Locale.ROOT);
                                    if (n.contains(text)) filteredNames.add(name);
                                }catch (Exception ex){
                                    ex.printStackTrace();
                                }
                            }
                            adapter.clear();
                            adapter.addItems(filteredNames);
                            adapter.notifyDataSetChanged();
                        }else{
                            adapter.clear();
                            adapter.addItems(apkNames);
                            adapter.notifyDataSetChanged();
                        }

                    }
                });
            }else
                Toast.makeText(this,R.string.no_backed_up_apps,Toast.LENGTH_LONG).show();
        }else
                Toast.makeText(this,R.string.no_backed_up_apps,Toast.LENGTH_LONG).show();
        searchBox.setEnabled(true);
        // savedInstanceState is null only on first creation, so the note is not repeated after
        // rotation. On recreation the watcher is already attached, so setText re-runs the filter
        // with the restored query.
        if(savedInstanceState == null)
            showBackupNote();
        else
            try {
                searchBox.setText(savedInstanceState.getCharSequence("txt"));
            }catch (Exception e){
                e.printStackTrace();
            }
    }

    /**
     * The note appears unless the "don't show again" preference is true. The checkbox writes that
     * preference on every toggle, so unticking it before closing keeps the note coming back.
     */
    private void showBackupNote(){
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean noNeedToShow = prefs.getBoolean(getResources().getString(R.string.NO_SHOW_NEW_BACKUP_FOLDER_BOOLEAN_PREF_KEY), false);
        if(!noNeedToShow){
            AlertDialog.Builder alertDialog_builder = new AlertDialog.Builder(this);
            alertDialog_builder.setTitle(R.string.please_note);
            Resources res = getResources();
            String noteText = res.getString(R.string.the_new_back_up_folder_note)+"\n"+backupFolder.getAbsolutePath();
            alertDialog_builder.setPositiveButton(R.string.ok,null);
            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View inflated_layout = layoutInflater.inflate(R.layout.text_with_check, null);

            TextView text = inflated_layout.findViewById(R.id.note_text);
            text.setText(noteText);

            CheckBox checkBox = inflated_layout.findViewById(R.id.not_again_check_box);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean(getResources().getString(R.string.NO_SHOW_NEW_BACKUP_FOLDER_BOOLEAN_PREF_KEY), isChecked);
                    editor.apply();
                }
            });
            alertDialog_builder.setView(inflated_layout);
            alertDialog_builder.show();
        }
    }

    @Override
    protected void onDestroy() {
        // Quitting the looper stops the worker thread, and messages still queued on it are
        // discarded.
        workerThread.quit();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under "txt", the key onCreate reads back when the activity is recreated.
        outState.putCharSequence("txt", searchBox.getText());
    }
}
