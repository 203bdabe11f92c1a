/*
 * Robolectric tests that the foreground notifications of the Wi-Fi sending and receiving services
 * open their force-stop dialogs, and that only the Force stop button stops the service and removes
 * notification 7. setUp writes an ARP table that ArchiveReceiver reads instead of the system's, so
 * the services see only the loopback address. forceStops presses Cancel and then Force stop
 * against one started service. The sender test also checks that the server thread ends without an
 * error toast.
 */
package quavero.appshare;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 20: the sending and receiving notifications open their force-stop dialogs. */
@RunWith(RobolectricTestRunner.class)
public class ForceStopTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    android.app.Application app = RuntimeEnvironment.getApplication();
    NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /** Points the receiver at an ARP table that lists this machine's loopback address only. */
    static void loopbackArpTable(TemporaryFolder tmp) throws Exception {
        arpTable(tmp, "127.0.0.1 0x1 0x2 02:00:00:00:00:01 * lo\n");
    }

    /** Points the receiver at an ARP table of the test's, with these rows under its header. */
    static void arpTable(TemporaryFolder tmp, String rows) throws Exception {
        File arp = tmp.newFile("arp");
        // The first line is a header, so the rows follow it in the column order IP, type, flags,
        // hardware address, mask and device.
        Files.write(arp.toPath(), ("IP address HW type Flags HW address Mask Device\n" + rows).getBytes());
        ArchiveReceiver.arpTable = arp.getPath();
    }

    @Before
    public void setUp() throws Exception {
        loopbackArpTable(tmp);
    }

    /** Taps the service's notification, then the dialog's button. */
    Activity tapNotificationThen(Service service, Class<?> dialog, String button) {
        // The notification's contentIntent is a PendingIntent; its saved intent tells which dialog
        // it opens.
        Intent opened = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(dialog.getName(), opened.getComponent().getClassName());
        // The dialog is built from that intent, so it sees the same extras a real tap would
        // deliver.
        Activity activity = Robolectric.buildActivity(dialog.asSubclass(Activity.class), opened).setup().get();
        Ui.withText(activity.getWindow().getDecorView(), button).performClick();
        assertTrue(activity.isFinishing());
        return activity;
    }

    void forceStops(ServiceController<? extends Service> controller, Class<?> dialog) {
        // startCommand(0, 1) passes flags 0 and start id 1, and the service must post notification
        // 7 while handling it.
        Service service = controller.create().startCommand(0, 1).get();
        assertNotNull(shadowOf(notifications).getNotification(7));

        // Cancel must leave the service running and the notification in place.
        tapNotificationThen(service, dialog, "Cancel");
        assertNull(shadowOf(app).getNextStoppedService());
        assertNotNull(shadowOf(notifications).getNotification(7));

        // Force stop must stop that very service and remove notification 7.
        tapNotificationThen(service, dialog, "Force stop");
        assertEquals(service.getClass().getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(shadowOf(notifications).getNotification(7));
        controller.destroy();
    }

    @Test
    public void sendingNotificationForceStopsTheSenderWithNoError() throws Exception {
        ServiceController<Wifi_server_Service> sender =
                Robolectric.buildService(Wifi_server_Service.class, new Intent().putExtra("ip", "127.0.0.1"));
        forceStops(sender, Wifi_force_stop_sending_dialog_Activity.class);
        // Waits up to five seconds for the server thread, which must end once the service has been
        // stopped.
        sender.get().serverThread.join(5000);
        assertFalse(sender.get().serverThread.isAlive());
        // Toasts posted from the thread arrive through the main looper, so it is idled first.
        Ui.waitForIdle();
        assertTrue(ShadowToast.showedToast("Sending ended"));
        assertFalse(ShadowToast.showedToast("Error: sending failed"));
    }

    @Test
    public void receivingNotificationForceStopsTheReceiver() {
        forceStops(Robolectric.buildService(Wifi_Client_receivingService.class),
                Wifi_force_stop_receiving_dialog_Activity.class);
    }
}
