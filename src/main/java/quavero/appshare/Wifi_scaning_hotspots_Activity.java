/*
 * Lets the user pick a nearby Wi-Fi access point and join it, then hands the joined network to
 * Wifi_server_Service and closes. onCreate switches Wi-Fi on if needed and binds the list to
 * scanResults, which scanReceiver refills whenever the system reports new scan results. Tapping an
 * entry builds a WPA or open configuration, adds or looks up the network, registers the supplicant
 * receiver and enables the network. When the supplicant reaches COMPLETED on the chosen SSID, the
 * service is started and the screen finishes. If an attempt is still unfinished, onPause undoes
 * it, and a local "cleared" broadcast also finishes the screen.
 */
package quavero.appshare;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.format.Formatter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class Wifi_scaning_hotspots_Activity extends AppCompatActivity {

    WifiManager wifiManager;
    /**
     * Refilled in place by scanReceiver rather than replaced, because this same list object was
     * given to the adapter in onCreate.
     */
    volatile List<ScanResult> scanResults;
    WifiScanAdapter adapter;
    ListView listView;
    BroadcastReceiver scanReceiver;
    IntentFilter scanFilter;
    BroadcastReceiver finishReceiver;
    BroadcastReceiver supplicantReceiver;

    /**
     * Id of the network being joined: the one addNetwork created, or a saved network with the same
     * SSID; -1 when neither exists.
     */
    int networkId;
    /**
     * True when addNetwork made networkId, so only a network this screen added is removed again.
     */
    boolean networkAdded = false;
    /**
     * Set when onCreate had to switch Wi-Fi on; onPause uses it to switch Wi-Fi off again, and it
     * is passed to the service as OLD_WIFI.
     */
    boolean wifiWasDisabled = false;
    /**
     * Set once enableNetwork has been requested; cleared by onPause when it rolls back an
     * unfinished attempt.
     */
    boolean connecting = false;
    /**
     * Set after the service is started, so the onPause that follows finish() leaves the joined
     * network in place.
     */
    boolean connected = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi_scaning_hotspots);

        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Enabling is asynchronous, which is why onResume may have to delay its first scan.
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
            wifiWasDisabled = true;
        }

        scanResults = new ArrayList<>();
        adapter = new WifiScanAdapter(this, R.layout.device_list_item, scanResults);
        listView = findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final ScanResult result = (ScanResult) parent.getItemAtPosition(position);

                // Capabilities such as "[WPA2-PSK-CCMP][ESS]" contain "WPA", so WPA and WPA2
                // entries ask for a password; every other entry takes the open-network path below.
                if (result.capabilities.contains("WPA")) {
                    final EditText input = new EditText(Wifi_scaning_hotspots_Activity.this);
                    input.setHint(R.string.enter_password);

                    AlertDialog.Builder builder = new AlertDialog.Builder(Wifi_scaning_hotspots_Activity.this);
                    builder.setView(input);
                    builder.setNegativeButton(R.string.cancel, null);
                    builder.setTitle(R.string.enter_password);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            WifiConfiguration configuration = createWpaConfiguration(result, input.getText().toString());
                            // A join still under way gives way to this one, and its network goes.
                            if (connecting && networkAdded) wifiManager.removeNetwork(networkId);
                            // On -1 the loop below reuses the id of a saved network whose quoted
                            // SSID matches; the last match wins, and networkAdded stays false so
                            // that network is never removed here.
                            networkId = wifiManager.addNetwork(configuration);
                            networkAdded = networkId != -1;
                            if (networkId == -1) {
                                List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();
                                for (WifiConfiguration conf : configurations) {
                                    try {
                                        // A saved configuration with a null SSID throws here; the
                                        // catch skips it and the loop continues.
                                        if (conf.SSID.equals(configuration.SSID)) {
                                            networkId = conf.networkId;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            if (networkId == -1) {
                                Toast.makeText(Wifi_scaning_hotspots_Activity.this, R.string.failed, Toast.LENGTH_SHORT).show();
                            }
                            else {
                                // The receiver is registered before enableNetwork so a fast
                                // COMPLETED state is not missed; enableNetwork with true disables
                                // the other saved networks so the device moves to this one.
                                connecting = true;
                                wifiManager.disconnect();
                                registerSupplicantReceiver();
                                wifiManager.enableNetwork(networkId, true);
                                wifiManager.reconnect();

                                // Remembered so the supplicant receiver can check that the
                                // completed connection is to this SSID.
                                adapter.setConnectingResult(result);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    });
                    // The dialog can only be closed with Cancel, which does nothing, or OK.
                    builder.setCancelable(false);
                    builder.show();
                }

                else {
                    // Same add, look-up and connect sequence as the password path, using a
                    // configuration without key management.
                    WifiConfiguration configuration = createOpenConfiguration(result);
                    if (connecting && networkAdded) wifiManager.removeNetwork(networkId);
                    networkId = wifiManager.addNetwork(configuration);
                    networkAdded = networkId != -1;
                    if (networkId == -1) {
                        List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();
                        for (WifiConfiguration conf : configurations) {
                            try {
                                if (conf.SSID.equals(configuration.SSID)) {
                                    networkId = conf.networkId;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    if (networkId == -1) {
                        Toast.makeText(Wifi_scaning_hotspots_Activity.this, R.string.failed, Toast.LENGTH_SHORT).show();
                    }
                    else {
                        connecting = true;
                        wifiManager.disconnect();
                        registerSupplicantReceiver();
                        wifiManager.enableNetwork(networkId, true);
                        wifiManager.reconnect();

                        adapter.setConnectingResult(result);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });

        scanReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action != null) {
                    if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                        // Cleared first so access points that have disappeared leave the list.
                        scanResults.clear();
                        scanResults.addAll(wifiManager.getScanResults());
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        };
        scanFilter = new IntentFilter();
        scanFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);

        // Closes the screen when the local "cleared" broadcast registered in onResume arrives.
        finishReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(scanReceiver, scanFilter);
        // If Wi-Fi is still turning on after onCreate, the scan is tried again after 5000 ms.
        if (wifiManager.isWifiEnabled()) wifiManager.startScan();
        else new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                wifiManager.startScan();
            }
        }, 5000);

        IntentFilter cf = new IntentFilter();
        // The action is the package name with "cleared" appended directly, with no separator.
        cf.addAction(getPackageName() + "cleared");
        LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver, cf);
    }

    @Override
    protected void onPause() {
        // Unregistered and nulled so the next connect attempt registers a fresh receiver; the
        // catch covers a receiver that is no longer registered.
        if (supplicantReceiver != null) {
            try {
                unregisterReceiver(supplicantReceiver);
            }catch (Exception e) {
                e.printStackTrace();
            }
            supplicantReceiver = null;
        }
        super.onPause();
        // Balances the registration made in onResume.
        unregisterReceiver(scanReceiver);
        // A connection was started but never completed. Disconnect, remove the network if this
        // screen added it and persist the change. If removal fails, Wi-Fi is switched off in every
        // case; otherwise only when this screen switched it on. The attempt is then over.
        if (connecting && !connected) {
            connecting = false;
            wifiManager.disconnect();
            // When this screen did not add the network, removeNetwork is not called and removed
            // counts as true.
            boolean removed = !networkAdded || wifiManager.removeNetwork(networkId);
            wifiManager.saveConfiguration();
            if (!removed) wifiManager.setWifiEnabled(false);
            else {
                if (wifiWasDisabled) wifiManager.setWifiEnabled(false);
            }

            Toast.makeText(this, R.string.sending_canceled, Toast.LENGTH_LONG).show();
        }

        LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
    }

    @Override
    public void onBackPressed() {
        // Emptied so a later visit starts from a fresh scan.
        scanResults.clear();
        super.onBackPressed();
    }

    /**
     * The SSID and the key are wrapped in double quotes, as WifiConfiguration expects for text
     * values; an SSID of MyNet becomes "MyNet" with the quotes. The network starts DISABLED, with
     * priority 40, until enableNetwork is called.
     */
    private WifiConfiguration createWpaConfiguration(ScanResult result, String password) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + result.SSID + "\"";
        config.status = WifiConfiguration.Status.DISABLED;
        config.priority = 40;
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        config.preSharedKey = "\"" + password + "\"";
        config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
        config.allowedAuthAlgorithms.clear();
        config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        return config;
    }

    /**
     * Like createWpaConfiguration but with key management NONE and no key; the protocol and cipher
     * sets are the same.
     */
    private WifiConfiguration createOpenConfiguration(ScanResult result) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + result.SSID + "\"";
        config.status = WifiConfiguration.Status.DISABLED;
        config.priority = 40;
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
        config.allowedAuthAlgorithms.clear();
        config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        return config;
    }

    private void registerSupplicantReceiver() {
        // The null check keeps a second tap from registering a second receiver while one is
        // active.
        if (supplicantReceiver == null) {
            supplicantReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction().equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
                        SupplicantState state = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                        if (state == SupplicantState.COMPLETED) {
                            Toast.makeText(Wifi_scaning_hotspots_Activity.this, "connection done", Toast.LENGTH_SHORT).show();
                            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                            if (wifiInfo != null) {
                                ScanResult result = adapter.getConnectingResult();
                                if (result != null) {
                                    String ssid = wifiInfo.getSSID();
                                    // getSSID can return the name in quotes, while ScanResult.SSID
                                    // has none; "\"MyNet\"" becomes MyNet before the two are
                                    // compared.
                                    if (ssid.startsWith("\"") && ssid.endsWith("\"")){
                                        ssid = ssid.substring(1, ssid.length()-1);
                                    }

                                    if (ssid.equals(result.SSID)) {
                                        Intent serviceIntent = new Intent(Wifi_scaning_hotspots_Activity.this, Wifi_server_Service.class);
                                        // N_ID holds networkId only when this screen added the
                                        // network, and -1 when it reused a saved one.
                                        serviceIntent.putExtra("N_ID", networkAdded ? networkId : -1);
                                        DhcpInfo wifiDhcpInfo = wifiManager.getDhcpInfo();
                                        if (wifiDhcpInfo != null) {
                                            // Converts the integer DHCP server address to dotted
                                            // text for the "ip" extra.
                                            String ip = Formatter.formatIpAddress(wifiDhcpInfo.serverAddress);
                                            serviceIntent.putExtra("ip", ip);
                                        }
                                        serviceIntent.putExtra("OLD_WIFI", wifiWasDisabled);
                                        startService(serviceIntent);
                                        // Set before finish() so that onPause skips its rollback.
                                        connected = true;
                                        finish();
                                    }
                                }
                            }
                        }

                        else {
                            // A supplicant error clears the connecting mark in the list, but
                            // connecting stays true, so a later onPause still rolls the attempt
                            // back.
                            if (intent.hasExtra(WifiManager.EXTRA_SUPPLICANT_ERROR)) {
                                Toast.makeText(Wifi_scaning_hotspots_Activity.this, R.string.connection_error, Toast.LENGTH_SHORT).show();
                                adapter.setConnectingResult(null);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            };
            registerReceiver(supplicantReceiver, new IntentFilter(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION));
        }
    }
}
