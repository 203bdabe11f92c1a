/*
 * Checks MainActivity's music, videos and images tabs against rows served by MediaStoreRows. Each
 * test installs the provider, writes real files of chosen sizes under external storage and
 * registers them as rows. It then opens the tab through openTab, which waits both for the fragment
 * and for its list adapter. sharesTicked runs the same script on every tab: order and size labels,
 * the empty-share toast, a search filter that keeps ticks, long-press opening, and the final
 * multi-file chooser. Other tests cover rows with a null path and a tab that is rebuilt while the
 * gate holds its query.
 */
package quavero.appshare;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 6, 7 and 8: the music, videos and images tabs of MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MediaTabsTest {
    MainActivity main;
    File dir;

    @Before
    public void setUp() {
        // Runs before any activity exists, so the first tab query already finds this provider with
        // an empty map.
        MediaStoreRows.install();
        dir = new File(Environment.getExternalStorageDirectory(), "media");
        dir.mkdirs();
    }

    /**
     * setLength gives the file its exact size without writing data; the list's size label is taken
     * from that length.
     */
    File file(String name, long size) throws Exception {
        File file = new File(dir, name);
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(size);
        }
        return file;
    }

    ListView openTab(int tab) throws Exception {
        // Builds a new activity on each call; rowsWithNoPathAreLeftOut calls it three times, each
        // time after adding rows to another table.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = main.findViewById(R.id.viewpager11);
        pager.setCurrentItem(tab);
        // The tab's fragment may not exist right after setCurrentItem, so this waits until the
        // manager holds more than tab fragments.
        Ui.waitFor(() -> main.getSupportFragmentManager().getFragments().size() > tab
                && pager.getAdapter() != null);
        ListView list = main.pagerAdapter.getItem(tab).getView().findViewById(R.id.listView1);
        Ui.waitFor(() -> list.getAdapter() != null);
        return list;
    }

    /** Lists by name with sizes, filters, ticks, shares as one chooser of the given type. */
    void sharesTicked(Uri table, int tab, String type) throws Exception {
        // 3 * 1048576 + 5 bytes is shown as "3.0 MB", and 2048 bytes as "2 KB".
        File big = file("b.media", 3 * 1048576 + 5);
        File small = file("A.media", 2048);
        File other = file("c.media", 10);
        MediaStoreRows.add(table, 1, big);
        MediaStoreRows.add(table, 2, small);
        MediaStoreRows.add(table, 3, other);
        ListView list = openTab(tab);
        assertEquals(3, list.getAdapter().getCount());
        // The provider returns b, A, c, yet "A.media" comes first, so the list sorts by name
        // without regard to case.
        assertEquals("A.media\nSize:2 KB", ((TextView) Ui.row(list, 0).findViewById(R.id.textView1)).getText().toString());
        assertEquals("b.media\nSize:3.0 MB", ((TextView) Ui.row(list, 1).findViewById(R.id.textView1)).getText().toString());

        main.findViewById(R.id.share_button_m).performClick();
        assertEquals("Please select one item at least", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        EditText search = main.pagerAdapter.getItem(tab).getView().findViewById(R.id.editText1);
        // "B.M" matches only b.media, so the filter also ignores case. The tick made at filtered
        // position 0 must stay with b.media, which is back at position 1 once the filter is
        // cleared.
        search.setText("B.M");
        assertEquals(1, list.getAdapter().getCount());
        Ui.click(list, 0);
        search.setText("");
        assertTrue(((CheckBox) Ui.row(list, 1).findViewById(R.id.checkBox1)).isChecked());
        Ui.click(list, 2);
        // Two ticks, on b.media and c.media, make the button read "Share (2)".
        assertEquals("Share (2)", ((TextView) main.findViewById(R.id.share_button_m)).getText().toString());

        // A long press on A.media opens it with a view intent of the tab's type and does not tick
        // it; the shared streams below hold only b and c.
        Ui.longClick(list, 0);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.fromFile(small), open.getData());
        assertEquals(type, open.getType());

        main.findViewById(R.id.share_button_m).performClick();
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(type, send.getType());
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The streams follow list order, b then c. Afterwards the button loses its count.
        assertEquals(Arrays.asList(Uri.fromFile(big), Uri.fromFile(other)), streams);
        assertEquals("Share", ((TextView) main.findViewById(R.id.share_button_m)).getText().toString());
    }

    @Test
    public void rowsWithNoPathAreLeftOut() throws Exception {
        Uri[] tables = {MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI};
        for (int tab = 1; tab <= 3; tab++) {
            MediaStoreRows.add(tables[tab - 1], 1, file("kept.media", 10));
            // This row's DATA column is null, and the tab must show only the kept file.
            MediaStoreRows.rows.get(tables[tab - 1]).add(new Object[]{2L, "lost.media", 10L, null});
            assertEquals(1, openTab(tab).getAdapter().getCount());
        }
    }

    @Test
    public void aTabRebuiltWhileItsListLoadsShowsTheWholeList() throws Exception {
        MediaStoreRows.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1, file("photo.jpg", 10));
        // Holds every query until countDown, so the images tab is still loading while the pager
        // leaves tab 3 for tab 0 and comes back.
        MediaStoreRows.gate = new CountDownLatch(1);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = main.findViewById(R.id.viewpager11);
        pager.setCurrentItem(3);
        pager.setCurrentItem(0);
        pager.setCurrentItem(3);
        // Released only after the tab has been rebuilt, so the rebuilt tab must still receive the
        // full one-row list.
        MediaStoreRows.gate.countDown();
        ListView list = main.pagerAdapter.getItem(3).getView().findViewById(R.id.listView1);
        Ui.waitFor(() -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void musicTab() throws Exception {
        sharesTicked(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1, "audio/*");
    }

    @Test
    public void videosTab() throws Exception {
        sharesTicked(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 2, "video/*");
    }

    @Test
    public void imagesTab() throws Exception {
        sharesTicked(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 3, "image/*");
    }
}
