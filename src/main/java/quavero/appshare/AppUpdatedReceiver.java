/*
 * Reacts to this app's own package being replaced by renaming an old folder in the root of
 * external storage to the new backup folder name. After a successful rename, it records the change
 * as a boolean in default preferences. A null intent, a null action and any other action are
 * ignored.
 */
package quavero.appshare;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;

public class AppUpdatedReceiver extends BroadcastReceiver {
    public AppUpdatedReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent == null) return;
        String action = intent.getAction();
        if(action == null) return;
        // ACTION_MY_PACKAGE_REPLACED is delivered only to the package that was updated, so this
        // runs after each update of this app.
        if(action.equals(Intent.ACTION_MY_PACKAGE_REPLACED)){
            Resources res = context.getResources();
            String old_folder_name = res.getString(R.string.old_app_folder);
            File old_folder = new File(Environment.getExternalStorageDirectory(), old_folder_name);
            // isDirectory is false when the folder is absent, so later updates after a successful
            // move, and installs that never had the folder, change nothing.
            if(old_folder.isDirectory()){
                String new_folder_name = res.getString(R.string.new_back_up_folder_name);
                // Both folders sit in the root of external storage; only the name changes.
                // A failed rename leaves the flag unset, as the backups stay in the old folder.
                if(!old_folder.renameTo(new File(Environment.getExternalStorageDirectory(), new_folder_name))) return;
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
                SharedPreferences.Editor editor = prefs.edit();
                // The key is taken from a string resource, so any code reading the flag must use
                // that same resource.
                editor.putBoolean(res.getString(R.string.APP_FOLDER_NAME_CHANGED_BOOLEAN_PREF_KEY), true);
                editor.apply();
            }
        }
    }
}
