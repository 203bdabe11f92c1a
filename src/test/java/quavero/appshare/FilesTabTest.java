/*
 * Robolectric test of the files tab, the fifth page of MainActivity's pager. setUp points
 * FileBrowserFragment.storageRoot at a folder holding one volume and seeds external storage. The
 * test then browses into a folder and back, filters by name, ticks files, opens one by long press
 * and shares the ticked files. A tick made inside a subfolder survives going back up, which the
 * final share checks.
 */
package quavero.appshare;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 9: the files tab of MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class FilesTabTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    File root;

    /** One storage volume, so the browsers open the external storage that Robolectric gives. */
    static void oneStorageVolume(TemporaryFolder tmp) throws Exception {
        // volumes/emulated is the only entry under the storage root.
        tmp.newFolder("volumes", "emulated");
        FileBrowserFragment.storageRoot = new File(tmp.getRoot(), "volumes").getPath();
    }

    @Before
    public void setUp() throws Exception {
        oneStorageVolume(tmp);
        root = Environment.getExternalStorageDirectory();
        new File(root, "docs").mkdirs();
        new File(root, "docs/a.txt").createNewFile();
        new File(root, "Song.mp3").createNewFile();
        // noext has no extension and is used to check that no app is offered to open it.
        new File(root, "noext").createNewFile();
    }

    /**
     * Adapter items are File objects; this returns their names in list order.
     */
    List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(((File) list.getAdapter().getItem(i)).getName());
        return names;
    }

    @Test
    public void browsesTicksOpensAndSharesFiles() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.viewpager11)).setCurrentItem(4);
        // Pager pages are created lazily, so the test waits until the fifth page has a view.
        Ui.waitFor(() -> main.pagerAdapter.getItem(4).getView() != null);
        View tab = main.pagerAdapter.getItem(4).getView();
        ListView list = tab.findViewById(R.id.listView1);
        assertEquals(View.GONE, tab.findViewById(R.id.spinner1).getVisibility());
        // Folders and files are listed together and sorted by name ignoring case. A case-sensitive
        // sort would put Song.mp3 first, ahead of docs and noext.
        assertEquals(Arrays.asList("docs", "noext", "Song.mp3"), names(list));

        main.findViewById(R.id.share_button_m).performClick();
        assertEquals("Please select one item at least", ShadowToast.getTextOfLatestToast());

        // Tapping a folder enters it instead of ticking it, and shows the up button.
        Ui.click(list, 0);
        assertEquals(Arrays.asList("a.txt"), names(list));
        assertEquals(View.VISIBLE, tab.findViewById(R.id.imageButton1).getVisibility());
        // Tapping a file ticks it.
        Ui.click(list, 0);
        assertEquals("Share (1)", ((TextView) main.findViewById(R.id.share_button_m)).getText().toString());
        // The up button returns to the root listing and hides itself again.
        tab.findViewById(R.id.imageButton1).performClick();
        assertEquals(Arrays.asList("docs", "noext", "Song.mp3"), names(list));
        assertEquals(View.GONE, tab.findViewById(R.id.imageButton1).getVisibility());

        ((EditText) tab.findViewById(R.id.editText2)).setText("song");
        // The filter matches names ignoring case.
        assertEquals(Arrays.asList("Song.mp3"), names(list));
        Ui.click(list, 0);
        assertTrue(((CheckBox) Ui.row(list, 0).findViewById(R.id.checkBox1)).isChecked());
        // A long press opens the file with ACTION_VIEW, its type taken from the extension.
        Ui.longClick(list, 0);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("audio/mpeg", open.getType());
        ((EditText) tab.findViewById(R.id.editText2)).setText("");
        // With the filter cleared, row 1 is noext; no app can handle it, so only a toast appears.
        Ui.longClick(list, 1);
        assertEquals("No app can open this file", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        main.findViewById(R.id.share_button_m).performClick();
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("*/*", send.getType());
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(Arrays.asList(Uri.fromFile(new File(root, "docs/a.txt")), Uri.fromFile(new File(root, "Song.mp3"))), streams);
    }
}
