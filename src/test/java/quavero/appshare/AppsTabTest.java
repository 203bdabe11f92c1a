/*
 * Robolectric tests of MainActivity's apps tab. setUp installs three packages backed by small temp
 * files, and start builds the activity and waits for the list adapter. Each test then ticks rows,
 * presses share or back up, and reads the started intents, toasts, copied files and button labels.
 * The list items are package names and each row shows the label and version. The ticked set is
 * main.selectedPackages, which the tests poll to know when a background backup has ended. The
 * tests differ only in the preferences set before start and in which extra packages are installed.
 */
package quavero.appshare;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 3, 4 and 5: the apps tab of MainActivity, sharing and backing up the ticked apps. */
@RunWith(RobolectricTestRunner.class)
public class AppsTabTest {
    /**
     * Holds the APK files; JUnit deletes the folder after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    MainActivity main;
    ListView list;
    File notesApk;

    /**
     * Registers a package with Robolectric's package manager whose sourceDir and publicSourceDir
     * both point at apk, so sharing and backup work on that file. Passing
     * ApplicationInfo.FLAG_SYSTEM in flags marks the package as a system app.
     */
    static PackageInfo install(File apk, String packageName, String label, String version, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = version;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.publicSourceDir = apk.getPath();
        info.applicationInfo.flags = flags;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        return info;
    }

    /**
     * Creates a file under tmp holding content as UTF-8 bytes. Any bytes serve, since the tests
     * only compare the copies byte for byte or check the shared file URIs.
     */
    static File apk(TemporaryFolder tmp, String name, String content) throws Exception {
        File file = tmp.newFile(name);
        Files.write(file.toPath(), content.getBytes("UTF-8"));
        return file;
    }

    @Before
    public void setUp() throws Exception {
        // Backups are written to external storage, which must report itself as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        notesApk = apk(tmp, "notes.apk", "notes apk bytes");
        install(notesApk, "com.example.notes", "Notes", "2.1", 0);
        install(apk(tmp, "calc.apk", "calc"), "com.example.calc", "Calc", "1.0", 0);
        // Clock is a system app, so it is hidden unless the show-system-apps preference is on.
        install(apk(tmp, "clock.apk", "clock"), "com.example.clock", "Clock", "3", ApplicationInfo.FLAG_SYSTEM);
    }

    /**
     * The list fills asynchronously, so the activity is usable only once the adapter is set. Tests
     * that change preferences do so before calling this.
     */
    void start() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = main.findViewById(R.id.listView1);
        Ui.waitFor(() -> list.getAdapter() != null);
    }

    /**
     * Returns the package names in adapter order, after any filter text has been applied.
     */
    List<String> shown() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add((String) list.getAdapter().getItem(i));
        return names;
    }

    @Test
    public void listsUserAppsByLabelWithVersionFiltersTicksAndOpensDetails() throws Exception {
        start();
        List<String> names = shown();
        assertFalse(names.contains("com.example.clock"));
        assertTrue(names.indexOf("com.example.calc") < names.indexOf("com.example.notes"));
        int notes = names.indexOf("com.example.notes");
        TextView label = Ui.row(list, notes).findViewById(R.id.textView1);
        // A row's text is the label, a newline, then "Version: " and the versionName, for example
        // "Notes\nVersion: 2.1".
        assertEquals("Notes\nVersion: 2.1", label.getText().toString());

        ((EditText) main.findViewById(R.id.editText1)).setText("NOT");
        // The filter "NOT" matches Notes regardless of case and leaves one row, so row 0 below is
        // Notes.
        assertEquals(Arrays.asList("com.example.notes"), shown());
        Ui.click(list, 0);
        // Once at least one app is ticked, both buttons show the tick count in brackets.
        assertEquals("Share (1)", ((TextView) main.findViewById(R.id.share_button_m)).getText().toString());
        assertEquals("Back up (1)", ((TextView) main.findViewById(R.id.backup_button_m)).getText().toString());

        ((EditText) main.findViewById(R.id.editText1)).setText("");
        // Clearing the filter restores the full list. The tick survives the filter change, so it
        // is not tied to the row's position in the filtered list.
        notes = shown().indexOf("com.example.notes");
        assertTrue(((CheckBox) Ui.row(list, notes).findViewById(R.id.checkBox1)).isChecked());

        // A long press opens the system app-details screen for that package, with a package: URI
        // as its data.
        Ui.longClick(list, notes);
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals(Uri.parse("package:com.example.notes"), details.getData());
    }

    @Test
    public void systemAppsShowWhenTheSettingSaysSo() throws Exception {
        Ui.setPref(R.string.show_system_apps_pref_key, true);
        start();
        assertTrue(shown().contains("com.example.clock"));
    }

    @Test
    public void shareSendsTheTickedApksInOneChooser() throws Exception {
        start();
        // With nothing ticked, share only shows a toast and starts nothing.
        main.findViewById(R.id.share_button_m).performClick();
        assertEquals("Please select one item at least", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        Ui.click(list, shown().indexOf("com.example.notes"));
        Ui.click(list, shown().indexOf("com.example.calc"));
        main.findViewById(R.id.share_button_m).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, streams.size());
        assertTrue(streams.contains(Uri.fromFile(notesApk)));
        // After a share the ticks are cleared and the label loses its count.
        assertEquals("Share", ((TextView) main.findViewById(R.id.share_button_m)).getText().toString());
    }

    @Test
    public void linkSharingSendsOneTextWithAStoreLinkPerApp() throws Exception {
        // With APK sharing off, share sends text links instead of files.
        Ui.setPref(R.string.share_apps_apk_pref_key, false);
        start();
        Ui.click(list, shown().indexOf("com.example.notes"));
        main.findViewById(R.id.share_button_m).performClick();
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The text is one heading line, then one line per app made of the label, a space and the
        // store link ending in the package name.
        assertEquals("My recommended applications:\nNotes https://play.google.com/store/apps/details?id=com.example.notes\n",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void backUpCopiesTheApkAndMarksTheApp() throws Exception {
        start();
        main.findViewById(R.id.backup_button_m).performClick();
        assertEquals("Please select one item at least", ShadowToast.getTextOfLatestToast());

        int notes = shown().indexOf("com.example.notes");
        Ui.click(list, notes);
        main.findViewById(R.id.backup_button_m).performClick();
        // The copy is named label_version.apk under ShareApps_Backup, for example Notes_2.1.apk.
        File copy = new File(Environment.getExternalStorageDirectory(), "ShareApps_Backup/Notes_2.1.apk");
        // The backup runs off the main thread; it is done once the ticks are cleared and the copy
        // exists.
        Ui.waitFor(() -> main.selectedPackages.isEmpty() && copy.exists());
        Ui.waitFor(() -> ((TextView) main.findViewById(R.id.backup_button_m)).getText().toString().equals("Back up"));
        assertArrayEquals(Files.readAllBytes(notesApk.toPath()), Files.readAllBytes(copy.toPath()));
        // The final toast ends with the backup folder path.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("/ShareApps_Backup"));
        TextView label = Ui.row(list, notes).findViewById(R.id.textView1);
        // A backed-up app's label turns green, rgb(15, 130, 15).
        assertEquals(Color.rgb(15, 130, 15), label.getCurrentTextColor());
    }

    @Test
    public void aBackUpGoesOnWhenTheScreenIsLeft() throws Exception {
        // A named pipe made with mkfifo blocks any reader until something writes to it, so the
        // copy of the slow app stalls. This test needs a system that has mkfifo.
        File slow = new File(tmp.getRoot(), "slow.apk");
        assertEquals(0, new ProcessBuilder("mkfifo", slow.getPath()).start().waitFor());
        install(slow, "com.example.slow", "Slow", "1", 0);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        list = main.findViewById(R.id.listView1);
        Ui.waitFor(() -> list.getAdapter() != null);
        Ui.click(list, shown().indexOf("com.example.slow"));
        Ui.click(list, shown().indexOf("com.example.notes"));
        main.findViewById(R.id.backup_button_m).performClick();
        // The activity is destroyed while the copy is still blocked.
        controller.pause().stop().destroy();
        // The first copy reads the pipe, so it is still running while the screen goes.
        Files.write(slow.toPath(), "slow apk".getBytes("UTF-8"));
        // Notes was ticked second, so its copy exists only if the backup kept going after the
        // screen was gone.
        File copy = new File(Environment.getExternalStorageDirectory(), "ShareApps_Backup/Notes_2.1.apk");
        Ui.waitFor(() -> main.selectedPackages.isEmpty() && copy.exists());
    }

    @Test
    public void aBackUpThatCannotReadTheApkSaysSo() throws Exception {
        // The APK path names a file that was never created, so reading it fails.
        install(new File(tmp.getRoot(), "gone.apk"), "com.example.gone", "Gone", "1", 0);
        start();
        Ui.click(list, shown().indexOf("com.example.gone"));
        main.findViewById(R.id.backup_button_m).performClick();
        Ui.waitFor(() -> main.selectedPackages.isEmpty());
        // The failure reaches the user as a toast that starts with the exception's class name.
        Ui.waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("java.io.FileNotFoundException"));
        // The failed backup must leave no file of its own behind.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "ShareApps_Backup/Gone_1.apk").exists());
    }
}
