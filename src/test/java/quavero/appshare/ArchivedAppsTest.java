/*
 * Robolectric test of Archived_apps_activity, which lists the .apk files in ShareApps_Backup on
 * external storage. The first test creates backups and dismisses the first-visit note with its
 * don't-show-again box ticked. It then filters, installs and deletes a backup, and checks that the
 * deletion sets AppListFragment.needsRefresh. The second test checks the toast shown for an empty
 * folder.
 */
package quavero.appshare;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 12: the archived apps screen. */
@RunWith(RobolectricTestRunner.class)
public class ArchivedAppsTest {
    File folder = new File(Environment.getExternalStorageDirectory(), "ShareApps_Backup");

    Archived_apps_activity open() {
        return Robolectric.buildActivity(Archived_apps_activity.class).setup().get();
    }

    /**
     * Reads the label-and-version text of the row at that position.
     */
    static String text(ListView list, int row) {
        return ((TextView) Ui.row(list, row).findViewById(R.id.textView1)).getText().toString();
    }

    @Test
    public void listsInstallsAndDeletesBackups() throws Exception {
        folder.mkdirs();
        new File(folder, "notes_2.1.apk").createNewFile();
        new File(folder, "Calc_1.0.apk").createNewFile();
        // readme.txt is not an APK and must not be listed.
        new File(folder, "readme.txt").createNewFile();
        Archived_apps_activity archive = open();

        Dialog note = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) note.findViewById(R.id.note_text)).getText().toString().endsWith(folder.getAbsolutePath()));
        ((CheckBox) note.findViewById(R.id.not_again_check_box)).performClick();
        note.dismiss();

        ListView list = archive.findViewById(R.id.listView1);
        // Only the two .apk files count, and Calc comes before notes.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Calc\nVersion: 1.0", text(list, 0));
        // The part of the file name before the underscore becomes the label and the part after it,
        // without .apk, becomes the version. The file name's own case is kept.
        assertEquals("notes\nVersion: 2.1", text(list, 1));

        ((EditText) archive.findViewById(R.id.editText1)).setText("NOTE");
        assertEquals(1, list.getAdapter().getCount());
        // A tap asks the system to install that backup file.
        Ui.click(list, 0);
        Intent install = shadowOf(archive).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertEquals(Uri.fromFile(new File(folder, "notes_2.1.apk")), install.getData());

        // The flag is reset first, so the later assert proves that the delete set it.
        AppListFragment.needsRefresh = false;
        Ui.longClick(list, 0);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The deletion runs after the confirm button is pressed; idling lets it finish before the
        // checks.
        Ui.waitForIdle();
        assertFalse(new File(folder, "notes_2.1.apk").exists());
        // The filtered list drops the deleted row at once.
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(AppListFragment.needsRefresh);
        AppListFragment.needsRefresh = false;
        ((EditText) archive.findViewById(R.id.editText1)).setText("");
        // With the filter cleared, only Calc remains, so the deleted file is gone from the full
        // list too.
        assertEquals(1, list.getAdapter().getCount());

        // "Don't show again" was ticked, so the next visit shows no note.
        ShadowDialog.reset();
        open();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void emptyFolderOnlyToasts() {
        folder.mkdirs();
        open();
        assertEquals("There are no backed up apps", ShadowToast.getTextOfLatestToast());
    }
}
