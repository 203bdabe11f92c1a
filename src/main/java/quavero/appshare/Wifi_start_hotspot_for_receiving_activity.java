/*
 * Turns the device into a Wi-Fi hotspot that a sending device can join while a background
 * receiving service runs. onCreate starts Wifi_Client_receivingService and shows the path of the
 * app's Wi-Fi folder. On Android 8 and later, onResume checks that location is on and requests a
 * local-only hotspot. On older versions it enables a hotspot through HotspotManager, using the
 * saved device name and an optional password. A local broadcast announcing that a sender connected
 * closes the activity. onPause tears the hotspot down only when the service has stopped, and the
 * reservation and saved config are static so they outlive a single activity instance.
 */
package quavero.appshare;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class Wifi_start_hotspot_for_receiving_activity extends AppCompatActivity {
    File wifiFolder;
    BroadcastReceiver connectionReceiver;
    /**
     * Static, so a reservation kept open while the service runs can be reused by a new instance of
     * this activity instead of requesting another.
     */
    static WifiManager.LocalOnlyHotspotReservation hotspotReservation;
    /**
     * The device's own hotspot configuration, read before this activity applies its own; onPause
     * writes it back and clears it.
     */
    static volatile WifiConfiguration hotspotConfig;
    HotspotManager helper;
    WifiManager wifiManager;
    /**
     * Counts failed local-only hotspot starts: failures 1 and 2 each trigger a retry and the third
     * does not, so there are at most three attempts per activity instance.
     */
    int failureCount=0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi_start_hotspot_for_receiving);

        // The service is started before any hotspot exists; onBackPressed is what stops it.
        Intent receiverintent = new Intent(this, Wifi_Client_receivingService.class);
        startService(receiverintent);

        wifiFolder = new File(Environment.getExternalStorageDirectory(), this.getResources().getString(R.string.new_wifi_folder));
        TextView tv = findViewById(R.id.wifi_folder_text_view);
        tv.setText(this.getResources().getString(R.string.starting_from_version_4_1) + "\n" + wifiFolder.getAbsolutePath());
    }
    @TargetApi(Build.VERSION_CODES.O)
    private void startLocalHotspot(){
        // wifiManager doubles as a started flag: only a null value allows a new request, so
        // repeated onResume calls do not start a second hotspot.
        if (wifiManager==null) {
            wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            TextView statusText = findViewById(R.id.textView5);
            statusText.setText(getResources().getString(R.string.starting_hotspot));
            WifiManager.LocalOnlyHotspotCallback callback = new WifiManager.LocalOnlyHotspotCallback() {
                @Override
                public void onStarted(WifiManager.LocalOnlyHotspotReservation reservation) {
                    super.onStarted(reservation);
                    // Stored in the static field so onPause can close it and a later instance can
                    // reuse it.
                    hotspotReservation = reservation;
                    WifiConfiguration config = hotspotReservation.getWifiConfiguration();
                    // For a local-only hotspot the system chooses the SSID and key, so both are
                    // shown for the sender to type in.
                    String txt = config.SSID + "\n" +
                            getResources().getString(R.string.hotspot_password) + ": " + config.preSharedKey;
                    statusText.setText(txt);
                }

                @Override
                public void onStopped() {
                    super.onStopped();
                }

                @Override
                public void onFailed(int reason) {
                    super.onFailed(reason);
                    // default is listed first, but switch still matches the named cases; any other
                    // code lands in default.
                    switch (reason) {
                        default:
                            statusText.setText("ERROR_GENERIC");
                            break;
                        case WifiManager.LocalOnlyHotspotCallback.ERROR_INCOMPATIBLE_MODE:
                            statusText.setText("ERROR_INCOMPATIBLE_MODE");
                            break;
                        case WifiManager.LocalOnlyHotspotCallback.ERROR_NO_CHANNEL:
                            statusText.setText("ERROR_NO_CHANNEL");
                            break;
                        case WifiManager.LocalOnlyHotspotCallback.ERROR_TETHERING_DISALLOWED:
                            statusText.setText("ERROR_TETHERING_DISALLOWED");
                            break;
                    }
                    failureCount++;
                            if (failureCount<3) {
                                // Clearing wifiManager is what lets the recursive call pass the
                                // null check and request again.
                                wifiManager = null;
                                startLocalHotspot();
                            }
                }
            };
            // A reservation that the running service kept open is shown again, not requested twice.
            if (hotspotReservation != null) callback.onStarted(hotspotReservation);
            else wifiManager.startLocalOnlyHotspot(callback, null);
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A missing setting reads as LOCATION_MODE_OFF, which leads to the dialog.
            int mode= Settings.Secure.getInt(getContentResolver(),Settings.Secure.LOCATION_MODE,Settings.Secure.LOCATION_MODE_OFF);
            // With location off, the dialog only opens settings; the hotspot starts on the next
            // onResume, after the user returns.
            if (mode==Settings.Secure.LOCATION_MODE_OFF) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(this.getResources().getString(R.string.you_need_to_enable_location));
                builder.setPositiveButton(R.string.enable, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(Wifi_start_hotspot_for_receiving_activity.this, R.string.the_application_can_not_open_location, Toast.LENGTH_LONG).show();
                        }
                    }
                });
                builder.setNegativeButton(R.string.cancel,null);
                builder.show();
            }
            else {
                startLocalHotspot();
            }
        }
        else {

            if (helper == null) {
                helper = new HotspotManager(this);
            }
            // Read only once, before this activity changes anything, so onPause can restore the
            // device's original settings.
            if (hotspotConfig == null) {
                hotspotConfig=helper.getHotspotConfig();
            }
            try {
                // Switches any running hotspot off before the new configuration is enabled further
                // down.
                helper.setHotspotEnabled(hotspotConfig, false);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            String txt = this.getResources().getString(R.string.your_device_name_is) + ": " + settings.getString(this.getResources().getString(R.string.WIFI_DEVICE_NAME_PREF_KEY), Build.MODEL);
            WifiConfiguration config;
            // Password protection is opt-in through preferences and off by default.
            if (settings.getBoolean(this.getResources().getString(R.string.ENABLE_ACCESSE_POINT_AUTHENTICATION_PREF_KEY), false)) {
                config = this.createSecuredConfig(settings);
                // The displayed password uses the same key and fallback as createSecuredConfig, so
                // it matches what the hotspot uses.
                txt = txt + "\n" + this.getResources().getString(R.string.your_password) + ": " + settings.getString(this.getResources().getString(R.string.WIFI_HOTSPOT_PASSWORD_PREF_KEY), "123456789");
            } else {
                config = this.createOpenConfig(settings);
            }

            TextView textView = findViewById(R.id.textView5);
            textView.setText(txt);
            helper.setHotspotEnabled(config, true);
        }

        // The receiver is built once and registered on each resume; onPause unregisters it,
        // keeping registrations paired.
        if (connectionReceiver==null) {
            connectionReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Toast.makeText(Wifi_start_hotspot_for_receiving_activity.this, R.string.connection_success, Toast.LENGTH_LONG).show();
                    Wifi_start_hotspot_for_receiving_activity.this.finish();
                }
            };
        }

        // The action is the package name plus a resource suffix, and it must equal the action the
        // service broadcasts for the receiver to fire.
        String str= this.getPackageName() + this.getResources().getString(R.string.ACTION_SERVICE_CONNECTED_TO_SENDING_SERVER);
        LocalBroadcastManager.getInstance(this).registerReceiver(connectionReceiver,new IntentFilter(str));
        // The folder is created here if absent, on each resume.
        if (!wifiFolder.exists()) {
            wifiFolder.mkdir();
        }
    }

    @Override
    protected void onPause() {

        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectionReceiver);


        // While the service is still receiving, the hotspot is left up so a connected sender keeps
        // its link after this screen is left.
        if (!Wifi_Client_receivingService.running) {
            // Closing the reservation ends the local-only hotspot; clearing wifiManager lets
            // startLocalHotspot request a new one on the next resume.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && hotspotReservation != null) {
                    hotspotReservation.close();
                    hotspotReservation = null;
                    wifiManager=null;
            }
            else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                try {
                    if (hotspotConfig != null) {
                        // Turns the hotspot off and restores the configuration saved in onResume,
                        // then clears it so the next resume reads it fresh.
                        helper.setHotspotEnabled(hotspotConfig, false);

                        helper.setHotspotConfig(hotspotConfig);
                        hotspotConfig = null;
                    } else {
                        // With no saved config, an empty configuration is passed just to switch
                        // the hotspot off.
                        helper.setHotspotEnabled(new WifiConfiguration(), false);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        super.onPause();
    }
    @Override
    public void onBackPressed() {
            // Leaving by back stops the receiving service before the activity closes.
            try {
                Intent intent = new Intent(this, Wifi_Client_receivingService.class);
                stopService(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        super.onBackPressed();
    }
    /**
     * Open network with no key management; the SSID comes from the device-name preference and
     * falls back to the device model.
     */
    private WifiConfiguration createOpenConfig(SharedPreferences s){
        WifiConfiguration wifiConfig = new WifiConfiguration();
        wifiConfig.SSID = s.getString(this.getResources().getString(R.string.WIFI_DEVICE_NAME_PREF_KEY), Build.MODEL);
        wifiConfig.status = WifiConfiguration.Status.DISABLED;
        wifiConfig.priority = 40;
        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
        wifiConfig.allowedAuthAlgorithms.clear();
        wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        // for WEP network
        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        return wifiConfig;
    }
    /**
     * Same as createOpenConfig except that it uses WPA_PSK key management with the password
     * preference, which has a fixed fallback.
     */
    private WifiConfiguration createSecuredConfig(SharedPreferences s){
        WifiConfiguration wifiConfig = new WifiConfiguration();
        wifiConfig.SSID = s.getString(this.getResources().getString(R.string.WIFI_DEVICE_NAME_PREF_KEY), Build.MODEL);
        wifiConfig.status = WifiConfiguration.Status.DISABLED;
        wifiConfig.priority = 40;
        // WPA authentication
        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        wifiConfig.preSharedKey=s.getString(this.getResources().getString(R.string.WIFI_HOTSPOT_PASSWORD_PREF_KEY), "123456789");
        wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
        wifiConfig.allowedAuthAlgorithms.clear();
        wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        // for WEP network
        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        return wifiConfig;
    }
    /**
     * Hides the bar for this activity instance only; the hidden state is not stored anywhere.
     */
    public void on_close_snack_bar(View v) {
        LinearLayout linearLayout=findViewById(R.id.bar_lay_out);
        linearLayout.setVisibility(View.GONE);
    }

}
