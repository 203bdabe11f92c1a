/*
 * Robolectric test of the update broadcast. It seeds a ShareApps folder on external storage and
 * sends ACTION_MY_PACKAGE_REPLACED to the app. It then checks that the contents now live under
 * ShareApps_Backup and that a boolean preference records the rename.
 */
package quavero.appshare;

import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 13: after an update the old backup folder takes the new name. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdatedReceiverTest {

    @Test
    public void packageReplacedRenamesTheOldBackupFolder() {
        File root = Environment.getExternalStorageDirectory();
        File old = new File(root, "ShareApps");
        // The child folder x lets the check tell a moved folder from a newly created empty one.
        new File(old, "x").mkdirs();

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        // Broadcasts are delivered on the main looper, so it is idled before the asserts.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertFalse(old.exists());
        assertTrue(new File(root, "ShareApps_Backup/x").isDirectory());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getBoolean("APP_FOLDER_NAME_CHANGED_BOOLEAN_PREF_KEY", false));
    }
}
