/*
 * Robolectric shadow of WifiManager that records local-only hotspot requests instead of starting a
 * hotspot. startLocalOnlyHotspot keeps each callback in requests, stopLocalOnlyHotspot counts its
 * calls in stopped, and start hands a reservation to the latest callback as the system's reply.
 * requests and stopped are static, so every WifiManager this shadow covers shares them.
 */
package quavero.appshare;

import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.ArrayList;
import java.util.List;

/** The host's side of the local-only hotspot, which Robolectric's WifiManager lacks. */
@Implements(WifiManager.class)
public class HotspotHost extends ShadowWifiManager {
    static final List<WifiManager.LocalOnlyHotspotCallback> requests = new ArrayList<>();
    static int stopped;

    @Implementation
    protected void startLocalOnlyHotspot(WifiManager.LocalOnlyHotspotCallback callback, Handler handler) {
        // The handler is ignored; start later calls onStarted on whatever thread calls start.
        requests.add(callback);
    }

    @Implementation
    protected void stopLocalOnlyHotspot() {
        stopped++;
    }

    /** The system's answer to the last request: a hotspot with that name and passphrase. */
    static WifiManager.LocalOnlyHotspotReservation start(WifiManager wifi, String name, String passphrase) {
        SoftApConfiguration config = new SoftApConfiguration.Builder().setSsid(name)
                .setPassphrase(passphrase, SoftApConfiguration.SECURITY_TYPE_WPA2_PSK).build();
        WifiManager.LocalOnlyHotspotReservation reservation = wifi.new LocalOnlyHotspotReservation(config);
        // Only the newest request is answered, and get throws if nothing has asked for a hotspot
        // yet.
        requests.get(requests.size() - 1).onStarted(reservation);
        return reservation;
    }
}
