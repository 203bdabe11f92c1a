/*
 * Drives the Wi-Fi scan screen under Robolectric against a scripted WifiManager shadow. open()
 * launches the screen with Wi-Fi off and feeds it an open scan result and a WPA2 scan result
 * through the scan-results broadcast. joined() fakes a finished connection with a supplicant
 * COMPLETED broadcast. Each test clicks a row and then checks the row text, the network
 * configurations added or reused, the started service and its extras, and what pausing undoes.
 * open() must run first, because it sets scan and list.
 */
package quavero.appshare;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 17: joining the receiver's hotspot from the scan screen. */
@RunWith(RobolectricTestRunner.class)
public class WifiScanTest {
    Context app = RuntimeEnvironment.getApplication();
    WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    /**
     * Shadow of the same manager, through which the tests script scan results, connection info,
     * DHCP info and a failing addNetwork for the screen to read.
     */
    ShadowWifiManager radio = shadowOf(wifi);
    ActivityController<Wifi_scaning_hotspots_Activity> controller;
    Wifi_scaning_hotspots_Activity scan;
    ListView list;

    /**
     * Capabilities decide the row's kind: "[ESS]" alone is an open network, and
     * "[WPA2-PSK-CCMP][ESS]" asks for a password. The BSSID ends in the name's length, so "Phone"
     * gets ...:05 and "Secure" gets ...:06.
     */
    static ScanResult network(String ssid, String capabilities) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = "02:00:00:00:00:0" + ssid.length();
        result.capabilities = capabilities;
        return result;
    }

    /** Opens the scan screen with Wi-Fi off, and the radio then reports two networks. */
    void open() {
        // Wi-Fi starts off so that the check after setup shows the screen turned it on itself.
        wifi.setWifiEnabled(false);
        controller = Robolectric.buildActivity(Wifi_scaning_hotspots_Activity.class).setup();
        scan = controller.get();
        assertTrue(wifi.isWifiEnabled());
        radio.setScanResults(Arrays.asList(network("Phone", "[ESS]"), network("Secure", "[WPA2-PSK-CCMP][ESS]")));
        // Results are set only after launch, and this broadcast makes the screen read them;
        // waiting for idle lets the list fill before it is looked up.
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        Ui.waitForIdle();
        list = scan.findViewById(R.id.listView);
    }

    /** The host's side of a completed join: the connection, its DHCP server and the broadcast. */
    void joined(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        radio.setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.serverAddress = 0x0100007f;
        radio.setDhcpInfo(dhcp);
        // The cast picks the Parcelable putExtra overload; SupplicantState, being an enum, is also
        // Serializable, so without the cast the call would be ambiguous.
        app.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) SupplicantState.COMPLETED));
        Ui.waitForIdle();
    }

    String row(int position) {
        return ((TextView) Ui.row(list, position).findViewById(R.id.textView)).getText().toString();
    }

    @Test
    public void joiningAnOpenNetworkStartsTheSendingServiceAndCloses() {
        open();
        assertEquals("Phone", row(0));
        Ui.click(list, 0);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("Phone\nConnecting…", row(0));
        WifiConfiguration joined = wifi.getConfiguredNetworks().get(0);
        assertEquals("\"Phone\"", joined.SSID);

        joined("Phone");
        Intent service = shadowOf(scan.getApplication()).getNextStartedService();
        assertEquals(Wifi_server_Service.class.getName(), service.getComponent().getClassName());
        // The default of -2 makes a missing extra fail instead of matching the expected id.
        assertEquals(joined.networkId, service.getIntExtra("N_ID", -2));
        assertEquals("127.0.0.1", service.getStringExtra("ip"));
        assertTrue(service.getBooleanExtra("OLD_WIFI", false));
        assertTrue(scan.isFinishing());
        // After a completed join, pausing keeps the added network; compare the last test, where
        // the completed join was to another network.
        controller.pause();
        assertEquals(1, wifi.getConfiguredNetworks().size());
    }

    @Test
    public void aWpaNetworkAsksForThePassword() {
        open();
        Ui.click(list, 1);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText password = Ui.ofType(ask.getWindow().getDecorView(), EditText.class);
        password.setText("secret123");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.waitForIdle();
        WifiConfiguration joined = wifi.getConfiguredNetworks().get(0);
        assertEquals("\"Secure\"", joined.SSID);
        assertEquals("\"secret123\"", joined.preSharedKey);
        assertEquals("Secure\nConnecting…", row(1));
    }

    @Test
    public void leavingAgainAfterAnUndoneJoinUndoesNothingMore() {
        open();
        Ui.click(list, 0);
        controller.pause();
        assertEquals(1, ShadowToast.shownToastCount());
        // A second pause after resuming shows no further toast, so the undo of the unfinished join
        // runs only once.
        controller.resume().pause();
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void aSavedNetworkOfTheSameNameIsUsedAndKept() {
        WifiConfiguration saved = new WifiConfiguration();
        saved.SSID = "\"Phone\"";
        int id = wifi.addNetwork(saved);
        // The name is already saved and adding is made to fail, so the join can only succeed by
        // reusing the saved configuration, which pausing must then keep.
        radio.setAddNetworkFailure();
        open();
        Ui.click(list, 0);
        assertEquals("Phone\nConnecting…", row(0));
        controller.pause();
        assertEquals(1, wifi.getConfiguredNetworks().size());

        controller.resume();
        Ui.click(list, 0);
        joined("Phone");
        Intent service = shadowOf(scan.getApplication()).getNextStartedService();
        assertEquals(id, radio.getLastEnabledNetwork().first.intValue());
        // A reused network is passed as -1 rather than as its id.
        assertEquals(-1, service.getIntExtra("N_ID", -2));
    }

    @Test
    public void aJoinCompletedElsewhereStartsNothingAndLeavingUndoesTheJoin() {
        open();
        Ui.click(list, 0);
        joined("Neighbour");
        assertNull(shadowOf(scan.getApplication()).getNextStartedService());
        assertFalse(scan.isFinishing());

        // Pausing removes the added network and turns Wi-Fi back off, as it was before open().
        controller.pause();
        assertTrue(wifi.getConfiguredNetworks().isEmpty());
        assertFalse(wifi.isWifiEnabled());
    }
}
