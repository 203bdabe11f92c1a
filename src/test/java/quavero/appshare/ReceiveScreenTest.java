/*
 * Exercises Wifi_start_hotspot_for_receiving_activity with HotspotHost shadowing the local-only
 * hotspot. Through it, tests can see each hotspot request, start it with a chosen name and
 * password, fail it, or count stops. setUp resets those static counters, sets location and builds
 * the screen, which starts Wifi_Client_receivingService and requests a hotspot. tearDown clears
 * the service's running flag and the screen's static reservation, so no test sees another's state.
 * The tests cover the status text, the connect broadcast that closes the screen, recreation while
 * receiving, retries after failure, the back press that stops the service and its ArchiveReceiver
 * thread, and the ripple surface view.
 */
package quavero.appshare;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.SurfaceHolder;
import android.view.View;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 18: the receive screen and its local-only hotspot. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HotspotHost.class)
public class ReceiveScreenTest {
    /**
     * Gives arpTable a folder that is removed after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    Context app = RuntimeEnvironment.getApplication();
    WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    ActivityController<Wifi_start_hotspot_for_receiving_activity> controller;
    Wifi_start_hotspot_for_receiving_activity screen;

    @Before
    public void setUp() {
        // HotspotHost keeps static state across tests, so it is cleared before the screen makes
        // its first request during setup.
        HotspotHost.requests.clear();
        HotspotHost.stopped = 0;
        // Runs before setup, so the screen is built with location already set.
        WifiStartTest.location(true);
        controller = Robolectric.buildActivity(Wifi_start_hotspot_for_receiving_activity.class).setup();
        screen = controller.get();
    }

    @After
    public void tearDown() {
        // Both fields are static and outlive the activity, and one test sets running to true.
        Wifi_Client_receivingService.running = false;
        Wifi_start_hotspot_for_receiving_activity.hotspotReservation = null;
    }

    String status() {
        return ((TextView) screen.findViewById(R.id.textView5)).getText().toString();
    }

    @Test
    public void showsTheHotspotAndTheFolderAndClosesWhenASenderConnects() {
        assertEquals(Wifi_Client_receivingService.class.getName(),
                shadowOf(screen.getApplication()).getNextStartedService().getComponent().getClassName());
        // Until HotspotHost.start fires, the status reports that the hotspot is starting.
        assertEquals("Starting the hotspot…", status());
        String folder = new File(Environment.getExternalStorageDirectory(), "ShareApps_WiFi").getAbsolutePath();
        // The folder text ends with a newline and the absolute path of ShareApps_WiFi, and that
        // directory must already exist.
        assertTrue(((TextView) screen.findViewById(R.id.wifi_folder_text_view)).getText().toString().endsWith("\n" + folder));
        assertTrue(new File(folder).isDirectory());

        // Fires the started callback of the pending request with this name and password; the
        // status then shows both.
        HotspotHost.start(wifi, "AndroidShare_1234", "k3ys3cr3t");
        assertTrue(status().contains("AndroidShare_1234"));
        assertTrue(status().endsWith("\nPassword: k3ys3cr3t"));

        // Close hides the bar layout; the ripple test taps the same button before it measures.
        Ui.withText(screen.getWindow().getDecorView(), "Close").performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.bar_lay_out).getVisibility());

        // The action is the package name plus this suffix, sent through the local broadcast
        // manager.
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent(app.getPackageName() + ".ACTION_SERVICE_CONNECTED_TO_SENDING_SERVER"));
        Ui.waitForIdle();
        assertEquals("Connected", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        // The hotspot is stopped on pause rather than on finish: only after pause does stopped
        // reach 1 and the reservation become null.
        controller.pause();
        assertEquals(1, HotspotHost.stopped);
        assertNull(Wifi_start_hotspot_for_receiving_activity.hotspotReservation);
    }

    @Test
    public void aScreenRebuiltWhileReceivingShowsTheHotspotItKept() {
        HotspotHost.start(wifi, "AndroidShare_1234", "k3ys3cr3t");
        // With running set, recreate must keep the hotspot: no new request, no stop, and the new
        // screen shows the kept name.
        Wifi_Client_receivingService.running = true;
        controller.recreate();
        screen = controller.get();
        assertEquals(1, HotspotHost.requests.size());
        assertEquals(0, HotspotHost.stopped);
        assertTrue(status().contains("AndroidShare_1234"));
    }

    @Test
    public void aFailedHotspotShowsTheErrorAndIsTriedThreeTimes() {
        // Each failure triggers the next request, up to three. After the third failure there is no
        // fourth request, and the status shows the error constant's name.
        for (int i = 0; i < 3; i++) {
            assertEquals(i + 1, HotspotHost.requests.size());
            HotspotHost.requests.get(i).onFailed(WifiManager.LocalOnlyHotspotCallback.ERROR_NO_CHANNEL);
        }
        assertEquals(3, HotspotHost.requests.size());
        assertEquals("ERROR_NO_CHANNEL", status());
    }

    @Test
    public void backStopsTheReceivingServiceAndItsSearchForASender() throws Exception {
        // An ARP table with no entries, so the search for a sender finds none and keeps running.
        ForceStopTest.arpTable(tmp, "");
        // Built from the intent the screen started, so the service receives that same intent.
        ServiceController<Wifi_Client_receivingService> service = Robolectric.buildService(
                Wifi_Client_receivingService.class, shadowOf(screen.getApplication()).getNextStartedService());
        service.create().startCommand(0, 1);
        ArchiveReceiver search = service.get().receiverThread;
        assertTrue(search.isAlive());

        // Back must stop the service by intent. destroy then runs onDestroy, and the search thread
        // must end within 5 seconds.
        screen.onBackPressed();
        assertEquals(Wifi_Client_receivingService.class.getName(),
                shadowOf(screen.getApplication()).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        search.join(5000);
        assertFalse(search.isAlive());
    }

    @Test
    @Config(qualifiers = "w360dp-h780dp")
    public void aRippleFadesOutWithoutComingBackOnATallPhone() {
        Ui.withText(screen.getWindow().getDecorView(), "Close").performClick();
        Hot_spot_surface_view ripple = Ui.ofType(screen.getWindow().getDecorView(), Hot_spot_surface_view.class);
        Ui.layOut(ripple);
        Canvas canvas = new Canvas(Bitmap.createBitmap(ripple.getWidth(), ripple.getHeight(), Bitmap.Config.ARGB_8888));
        Hot_spot_surface_view.Circle circle = ripple.new Circle(canvas);
        int alpha = 255;
        // Draws until the circle's top edge passes the top of the view; no frame's alpha may rise
        // above the one before it.
        while (circle.centerY - circle.radius >= 0) {
            circle.draw();
            int now = Color.alpha(circle.paint.getColor());
            assertTrue(alpha + " then " + now, now <= alpha);
            alpha = now;
        }
    }

    @Test
    public void theRippleDrawsWhileItsSurfaceLives() {
        Hot_spot_surface_view ripple = Ui.ofType(screen.getWindow().getDecorView(), Hot_spot_surface_view.class);
        // The shadow's fake holder lets the test fire the surface callbacks by hand.
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) org.robolectric.shadow.api.Shadow.extract(ripple)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        // drawThread is read by reflection. It must be alive once the surface exists, and ended
        // and set to null after surfaceDestroyed.
        Thread drawing = ReflectionHelpers.getField(ripple, "drawThread");
        assertNotNull(drawing);
        assertTrue(drawing.isAlive());
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceDestroyed(holder);
        assertTrue(!drawing.isAlive());
        assertNull(ReflectionHelpers.getField(ripple, "drawThread"));
    }
}
