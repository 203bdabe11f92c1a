/*
 * Tests Wifi_select_file_to_send_Activity, where the user ticks items on five tabs (apps first, a
 * file browser last) before Next moves on to the hotspot scan. Selections live in the activity's
 * static selectedFiles and selectedItems lists, so setUp empties them. The "Selected (n)" button
 * counts ticks across all tabs. Helpers from AppsTabTest, FilesTabTest, MediaStoreRows and
 * WifiStartTest install apps and set up a storage volume, media rows and location. Next is also
 * tested with nothing ticked, with location off, and while Wifi_server_Service is running.
 */
package quavero.appshare;

import android.content.DialogInterface;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 16: picking what to send. */
@RunWith(RobolectricTestRunner.class)
public class WifiPickerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    Wifi_select_file_to_send_Activity picker;

    @Before
    public void setUp() throws Exception {
        // These static lists outlive the activity, so entries left over from an earlier test would
        // change the counts.
        Wifi_select_file_to_send_Activity.selectedFiles.clear();
        Wifi_select_file_to_send_Activity.selectedItems.clear();
        FilesTabTest.oneStorageVolume(tmp);
        WifiStartTest.location(true);
    }

    @After
    public void tearDown() {
        // Static flag that nextWhileSendingOffersToForceStop sets; it is cleared here so it cannot
        // reach other tests.
        Wifi_server_Service.running = false;
    }

    void open() {
        picker = Robolectric.buildActivity(Wifi_select_file_to_send_Activity.class).setup().get();
    }

    View tab(int index) throws Exception {
        ((ViewPager) picker.findViewById(R.id.viewpager11)).setCurrentItem(index);
        // A tab's fragment has its view only once the pager has reached it, so this waits for the
        // view before searching it.
        Ui.waitFor(() -> picker.pagerAdapter.getItem(index).getView() != null);
        return picker.pagerAdapter.getItem(index).getView();
    }

    void tickFirstRow(int index) throws Exception {
        ListView list = tab(index).findViewById(R.id.listView1);
        // Lists fill asynchronously, so this waits for at least one row before tapping the first.
        Ui.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        Ui.click(list, 0);
    }

    String selected() {
        return ((TextView) picker.findViewById(R.id.selected_button1)).getText().toString();
    }

    void next() {
        Ui.withText(picker.getWindow().getDecorView(), "Next").performClick();
        Ui.waitForIdle();
    }

    @Test
    public void everyTabsTickCountsAndNextOpensTheScan() throws Exception {
        AppsTabTest.install(AppsTabTest.apk(tmp, "notes.apk", "x"), "com.example.notes", "Notes", "2.1", 0);
        MediaStoreRows.install();
        File dir = new File(Environment.getExternalStorageDirectory(), "media");
        dir.mkdirs();
        String[] names = {"song.mp3", "clip.mp4", "photo.jpg"};
        android.net.Uri[] tables = {MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.EXTERNAL_CONTENT_URI};
        for (int i = 0; i < names.length; i++) {
            File file = new File(dir, names[i]);
            file.createNewFile();
            MediaStoreRows.add(tables[i], i + 1, file);
        }
        open();
        assertEquals("Selected (0)", selected());
        // With nothing ticked, Next only shows a toast and starts nothing.
        next();
        assertEquals("Please select one item at least", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(picker).getNextStartedActivity());

        for (int i = 0; i < 4; i++) {
            tickFirstRow(i);
            assertEquals("Selected (" + (i + 1) + ")", selected());
            // A long press opens the item but must leave its tick alone, so the count stays at i +
            // 1.
            Ui.longClick((ListView) tab(i).findViewById(R.id.listView1), 0);
            assertNotNull(shadowOf(picker).getNextStartedActivity());
            assertEquals("Selected (" + (i + 1) + ")", selected());
        }
        RecyclerView files = tab(4).findViewById(R.id.recyclerView);
        // Lays out the window so the RecyclerView binds its first row before that row's checkbox
        // is clicked.
        Ui.layOut(files);
        ((CheckBox) files.getChildAt(0).findViewById(R.id.checkBox)).performClick();
        assertEquals("Selected (5)", selected());
        // Five ticks produce four entries in selectedFiles, and the first selectedItems entry is
        // named from the app's label plus ".apk".
        assertEquals(4, Wifi_select_file_to_send_Activity.selectedFiles.size());
        assertEquals("Notes.apk", Wifi_select_file_to_send_Activity.selectedItems.get(0).displayName);

        // Tapping the apps tab's first row a second time unticks it, so the count drops from five
        // to four.
        tickFirstRow(0);
        assertEquals("Selected (4)", selected());

        next();
        // With items ticked and location on, Next opens the hotspot scan.
        assertEquals(Wifi_scaning_hotspots_Activity.class.getName(),
                shadowOf(picker).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void showingSystemAppsKeepsAppsLabelledAlike() throws Exception {
        // Two packages share the label "Notes" but have different versions, and both must remain
        // as separate rows after the reload.
        AppsTabTest.install(AppsTabTest.apk(tmp, "notes1.apk", "1"), "com.example.notes", "Notes", "1.1", 0);
        AppsTabTest.install(AppsTabTest.apk(tmp, "notes2.apk", "2"), "com.example.notes2", "Notes", "2.2", 0);
        ActivityController<Wifi_select_file_to_send_Activity> controller =
                Robolectric.buildActivity(Wifi_select_file_to_send_Activity.class).setup();
        picker = controller.get();
        ListView list = tab(0).findViewById(R.id.listView1);
        View progress = tab(0).findViewById(R.id.progressBar1);
        Ui.waitFor(() -> list.getAdapter() != null);
        // Stopping and restarting around the setting change makes the picker reload its apps list.
        controller.pause().stop();
        Ui.setPref(R.string.show_system_apps_pref_key, true);
        controller.restart().resume();
        // The progress bar turning INVISIBLE marks the end of the reload; reading rows before that
        // could see the old list.
        Ui.waitFor(() -> progress.getVisibility() == View.INVISIBLE);

        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row's text is the label, a newline, "Version: " and the version name.
            rows.add(((TextView) Ui.row(list, i).findViewById(R.id.textView1)).getText().toString());
        }
        assertTrue(rows.toString(), rows.contains("Notes\nVersion: 1.1"));
        assertTrue(rows.toString(), rows.contains("Notes\nVersion: 2.2"));
    }

    @Test
    public void filesTabShowsItsOwnNoteWhenNoStorageIsFound() throws Exception {
        // An empty folder as the storage root and unmounted external storage leave the files tab
        // with no volume to list.
        FileBrowserFragment.storageRoot = tmp.newFolder("no-volumes").getPath();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        AppsTabTest.install(AppsTabTest.apk(tmp, "notes.apk", "x"), "com.example.notes", "Notes", "2.1", 0);
        open();
        // The apps tab's rows hold views with the same id as the files tab's note.
        Ui.waitFor(() -> ((ListView) tab(0).findViewById(R.id.listView1)).getCount() > 0);
        TextView note = tab(4).findViewById(R.id.textView1);
        assertEquals(View.VISIBLE, note.getVisibility());
    }

    @Test
    public void nextAsksForLocationThenGoesOn() throws Exception {
        Wifi_select_file_to_send_Activity.selectedFiles.add(tmp.newFile("a.txt"));
        // With location off, Next starts nothing and asks first; the dialog's positive button
        // opens the system location settings.
        WifiStartTest.location(false);
        open();
        next();
        assertNull(shadowOf(picker).getNextStartedActivity());
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.waitForIdle();
        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", shadowOf(picker).getNextStartedActivity().getAction());
    }

    @Test
    public void nextWhileSendingOffersToForceStop() throws Exception {
        Wifi_select_file_to_send_Activity.selectedFiles.add(tmp.newFile("a.txt"));
        // While the server service is marked running, Next asks first, and the dialog's negative
        // button stops Wifi_server_Service.
        Wifi_server_Service.running = true;
        open();
        next();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Ui.waitForIdle();
        assertEquals(Wifi_server_Service.class.getName(),
                shadowOf(picker.getApplication()).getNextStoppedService().getComponent().getClassName());
    }
}
