/*
 * Checks where the Wi-Fi start screen's Send and Receive buttons lead. Send opens the file picker.
 * Receive opens the hotspot screen only with location on and no receiving service running;
 * otherwise it raises a dialog whose buttons open location settings or stop that service.
 */
package quavero.appshare;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 15: the Wi-Fi start screen. */
@RunWith(RobolectricTestRunner.class)
public class WifiStartTest {
    Wifi_startingActivity start = Robolectric.buildActivity(Wifi_startingActivity.class).setup().get();

    @After
    public void tearDown() {
        // The running flag is static, so it outlives this test instance and would otherwise leak
        // into later tests.
        Wifi_Client_receivingService.running = false;
    }

    static void location(boolean on) {
        // Sets the system location mode to high accuracy or off.
        Settings.Secure.putInt(org.robolectric.RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.LOCATION_MODE,
                on ? Settings.Secure.LOCATION_MODE_HIGH_ACCURACY : Settings.Secure.LOCATION_MODE_OFF);
    }

    Intent tap(String button) {
        Ui.withText(start.getWindow().getDecorView(), button).performClick();
        // Returns null when the tap started no activity, which the two dialog tests rely on.
        return shadowOf(start).getNextStartedActivity();
    }

    @Test
    public void sendOpensThePickerAndReceiveTheHotspotScreen() {
        assertEquals(Wifi_select_file_to_send_Activity.class.getName(), tap("Send").getComponent().getClassName());
        location(true);
        assertEquals(Wifi_start_hotspot_for_receiving_activity.class.getName(), tap("Receive").getComponent().getClassName());
    }

    @Test
    public void receiveWithLocationOffAsksToTurnItOn() {
        location(false);
        assertEquals(null, tap("Receive"));
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.waitForIdle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(start).getNextStartedActivity().getAction());
    }

    @Test
    public void receiveWhileReceivingOffersToForceStop() {
        location(true);
        Wifi_Client_receivingService.running = true;
        assertEquals(null, tap("Receive"));
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button is the one that stops the receiving service.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Ui.waitForIdle();
        assertEquals(Wifi_Client_receivingService.class.getName(),
                shadowOf(start.getApplication()).getNextStoppedService().getComponent().getClassName());
    }
}
