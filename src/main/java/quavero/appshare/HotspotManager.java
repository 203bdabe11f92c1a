/*
 * Drives the Wi-Fi hotspot through WifiManager methods that are reached by reflection: switching
 * the access point on or off, and reading or writing its configuration. Each call looks up its
 * method by name on every use. Failures are swallowed: the result is false or null, or a stack
 * trace is printed.
 */
package quavero.appshare;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.lang.reflect.Method;

class HotspotManager {

    private WifiManager wifiManager;

    HotspotManager(Context context){
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }


    /**
     * Turns Wi-Fi client mode off before enabling the access point. Returns the reflected method's
     * Boolean result, or false if the lookup or the call throws.
     */
    boolean setHotspotEnabled(WifiConfiguration config, boolean enable) {
        try {
            if(enable)
                wifiManager.setWifiEnabled(false);
            Method setWifiApEnabledMethod = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
            return (Boolean) setWifiApEnabledMethod.invoke(wifiManager, config, enable);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns null when the method cannot be found or the call fails.
     */
    WifiConfiguration getHotspotConfig(){
        WifiConfiguration config = null;
        try {
            Method method = wifiManager.getClass().getMethod("getWifiApConfiguration");
            config = (WifiConfiguration) method.invoke(wifiManager);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return config;
    }

    void setHotspotConfig(WifiConfiguration config){
        try {
            Method method = wifiManager.getClass().getMethod("setWifiApConfiguration", WifiConfiguration.class);
            method.invoke(wifiManager, config);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
