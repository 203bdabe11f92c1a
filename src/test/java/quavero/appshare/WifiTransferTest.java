/*
 * Runs a real transfer between the sending and receiving services in one process over loopback.
 * setUp prepares the ARP table, the device name and a temporary source folder, and tests put files
 * on the picker's static selection lists. connect() starts both services and waits for the
 * acceptance dialog that the receiver opens. tap() presses a dialog button, then waits until the
 * sender stops itself and the receiver is stopped. Received files land in ShareApps_WiFi on
 * external storage.
 */
package quavero.appshare;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 19: a transfer from the sending service to the receiving service over loopback. */
@RunWith(RobolectricTestRunner.class)
public class WifiTransferTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    Application app = RuntimeEnvironment.getApplication();
    File wifiFolder = new File(Environment.getExternalStorageDirectory(), "ShareApps_WiFi");
    ServiceController<Wifi_server_Service> sender;
    ServiceController<Wifi_Client_receivingService> receiver;
    File sent;

    @Before
    public void setUp() throws Exception {
        // Uses tmp, which the rule has already created by the time @Before methods run.
        ForceStopTest.loopbackArpTable(tmp);
        Ui.setPref(R.string.show_system_apps_pref_key, false);
        // The name goes into the default preferences file (package name plus "_preferences",
        // private mode); commit writes it at once, and the acceptance message starts with it.
        app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit()
                .putString(app.getString(R.string.WIFI_DEVICE_NAME_PREF_KEY), "Kitchen phone").commit();
        sent = tmp.newFolder("sent");
    }

    @After
    public void tearDown() {
        if (sender != null) sender.destroy();
        if (receiver != null) receiver.destroy();
    }

    File write(String path, int size) throws Exception {
        File file = new File(sent, path);
        file.getParentFile().mkdirs();
        byte[] bytes = new byte[size];
        // Seeding with the size makes the content repeatable for each size, and size 0 gives an
        // empty file; the mkdirs call above lets nested paths such as album/inner/y.bin be
        // written.
        new Random(size).nextBytes(bytes);
        Files.write(file.toPath(), bytes);
        return file;
    }

    /** Starts the sending service with the extras that the scan screen gives it. */
    void startSender() {
        // ip is loopback, so both services meet on this machine.
        sender = Robolectric.buildService(Wifi_server_Service.class, new Intent(app, Wifi_server_Service.class)
                .putExtra("N_ID", 3).putExtra("ip", "127.0.0.1").putExtra("OLD_WIFI", false));
        sender.create().startCommand(0, 1);
    }

    /** Starts both services as the scan and receive screens start them; returns the dialog. */
    Wifi_acceptance_dialogActivity connect() throws Exception {
        startSender();
        receiver = Robolectric.buildService(Wifi_Client_receivingService.class,
                new Intent(app, Wifi_Client_receivingService.class));
        receiver.create().startCommand(0, 1);
        // One-element arrays let the lambdas below store what they found, since captured locals
        // must be effectively final.
        Intent[] dialog = new Intent[1];
        // Polls until the receiver starts the acceptance dialog; that intent then builds the
        // activity.
        Ui.waitFor(() -> (dialog[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(Wifi_acceptance_dialogActivity.class.getName(), dialog[0].getComponent().getClassName());
        return Robolectric.buildActivity(Wifi_acceptance_dialogActivity.class, dialog[0]).setup().get();
    }

    void tap(Wifi_acceptance_dialogActivity dialog, String button) throws Exception {
        Ui.withText(dialog.getWindow().getDecorView(), button).performClick();
        Intent[] stopped = new Intent[1];
        // Because of &&, the stopped-service queue is read only after the sender has stopped
        // itself, so an entry is not taken early and then overwritten by null on the next poll.
        Ui.waitFor(() -> shadowOf(sender.get()).isStoppedBySelf()
                && (stopped[0] = shadowOf(app).getNextStoppedService()) != null);
        assertEquals(Wifi_Client_receivingService.class.getName(), stopped[0].getComponent().getClassName());
    }

    void same(File original, String received) throws Exception {
        assertArrayEquals(Files.readAllBytes(original.toPath()), Files.readAllBytes(new File(wifiFolder, received).toPath()));
    }

    @Test
    public void acceptedItemsArriveByteForByte() throws Exception {
        File a = write("a.txt", 20000);
        File empty = write("empty.txt", 0);
        File album = new File(sent, "album");
        File x = write("album/x.bin", 70000);
        File y = write("album/inner/y.bin", 3);
        write("album/inner/zero.bin", 0);
        new File(album, "blank").mkdirs();
        File nothing = new File(sent, "nothing");
        nothing.mkdirs();
        File apk = write("base.apk", 5000);
        // Four picker entries plus one item give the 5 in the message. Folders are listed with
        // "folder", and the item appears under its given name, Notes.apk, which is also its saved
        // name.
        Wifi_select_file_to_send_Activity.selectedFiles.add(a);
        Wifi_select_file_to_send_Activity.selectedFiles.add(empty);
        Wifi_select_file_to_send_Activity.selectedFiles.add(album);
        Wifi_select_file_to_send_Activity.selectedFiles.add(nothing);
        Wifi_select_file_to_send_Activity.selectedItems.add(new SelectedFile(apk, "Notes.apk"));

        Wifi_acceptance_dialogActivity dialog = connect();
        assertEquals("Kitchen phone wants to send you 5 file(s): \n-a.txt\n- empty.txt\n- album folder\n- nothing folder\n- Notes.apk",
                ((TextView) dialog.findViewById(R.id.message_textView2)).getText().toString());
        tap(dialog, "Accept");

        same(a, "a.txt");
        same(empty, "empty.txt");
        same(x, "album/x.bin");
        same(y, "album/inner/y.bin");
        same(apk, "Notes.apk");
        // Empty files, empty subfolders and an empty selected folder must still be recreated.
        assertTrue(new File(wifiFolder, "album/inner/zero.bin").isFile());
        assertTrue(new File(wifiFolder, "album/blank").isDirectory());
        assertTrue(new File(wifiFolder, "nothing").isDirectory());
    }

    @Test
    public void cancelStopsBothSidesAndSavesNothing() throws Exception {
        Wifi_select_file_to_send_Activity.selectedFiles.add(write("a.txt", 100));
        tap(connect(), "Cancel");
        Ui.waitFor(() -> ShadowToast.showedToast("The receiving device has canceled receiving"));
        // Cancel must leave the Wi-Fi folder empty and be reported as a cancel, not as a sending
        // error.
        assertEquals(0, wifiFolder.list().length);
        assertFalse(ShadowToast.showedToast("Error: sending failed"));
    }

    @Test
    public void aNameLeadingOutsideTheWifiFolderIsRefused() throws Exception {
        File apk = write("base.apk", 10);
        // A name with .. would resolve to the folder's parent; the receiver must refuse it with an
        // error toast and write nothing there.
        Wifi_select_file_to_send_Activity.selectedItems.add(new SelectedFile(apk, "../outside.apk"));
        tap(connect(), "Accept");
        Ui.waitFor(() -> ShadowToast.showedToast("Receiving error"));
        assertFalse(new File(wifiFolder.getParentFile(), "outside.apk").exists());
    }

    @Test
    public void aSenderThatNoReceiverJoinsStopsAfterThirtySeconds() throws Exception {
        Wifi_select_file_to_send_Activity.selectedFiles.add(write("a.txt", 100));
        long start = System.currentTimeMillis();
        startSender();
        Ui.waitFor(40000, () -> shadowOf(sender.get()).isStoppedBySelf());
        // The wait allows up to 40000 ms, but the sender must not stop before 29000 ms have passed
        // since just before it started.
        assertTrue(System.currentTimeMillis() - start >= 29000);
        Ui.waitFor(() -> ShadowToast.showedToast("No receiver connected in time"));
    }
}
