/*
 * Loads one of two preference screens depending on the Android version and keeps the link-share
 * and APK-share checkboxes set to opposite values. It also checks edits to the Wi-Fi device name
 * and hotspot password before they are saved. The shared-preference listener is registered in
 * onResume and removed in onPause, so it reacts only while the screen is in front.
 */
package quavero.appshare;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.Toast;

public class App_setting extends PreferenceActivity {
    SharedPreferences prefs;
    SharedPreferences.OnSharedPreferenceChangeListener prefsListener;
    CheckBoxPreference linkSharePref;
    CheckBoxPreference apkSharePref;
    Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From API 26 a different XML is loaded, and the null checks on the device name and
        // password preferences let either file omit them.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            addPreferencesFromResource(R.xml.setting_oreo);
        }else {
            addPreferencesFromResource(R.xml.setting);
        }
        handler = new Handler();

        // Both casts assume these keys name CheckBoxPreferences in both XML files, and the
        // listener below uses them without null checks.
        linkSharePref = (CheckBoxPreference) findPreference(getResources().getString(R.string.share_apps_link_pref_key));
        apkSharePref = (CheckBoxPreference) findPreference(getResources().getString(R.string.share_apps_apk_pref_key));
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // Each change sets the other box to the opposite value. Checking APK share stores
                // true, so link share is unchecked, which fires this listener for the link key.
                // That sets APK share to true, its current value, so nothing more changes and the
                // chain stops.
                if (key.equals(getResources().getString(R.string.share_apps_apk_pref_key))) {
                    boolean apkSharePrefValue = sharedPreferences.getBoolean(getResources().getString(R.string.share_apps_apk_pref_key), true);
                    if(apkSharePrefValue /*if apk is sheared*/)
                        linkSharePref.setChecked(false);
                    else linkSharePref.setChecked(true);
                }else if(
                        key.equals(getResources().getString(R.string.share_apps_link_pref_key))){
                    boolean linkShareVale = sharedPreferences.getBoolean(
                            getResources().getString(R.string.share_apps_link_pref_key), true);
                    if(linkShareVale)
                        apkSharePref.setChecked(false);
                    else apkSharePref.setChecked(true);
                }
            }
        };

        EditTextPreference wifiDeviceNamePref = (EditTextPreference) findPreference(getResources().getString(R.string.WIFI_DEVICE_NAME_PREF_KEY));
        if(wifiDeviceNamePref != null) {
            // The stored name defaults to Build.MODEL, and both text and summary are filled, so
            // the current name shows before it has ever been saved.
            String deviceName = prefs.getString(getResources().getString(R.string.WIFI_DEVICE_NAME_PREF_KEY), Build.MODEL);
            wifiDeviceNamePref.setText(deviceName);
            wifiDeviceNamePref.setSummary(deviceName);
            wifiDeviceNamePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String newDeviceName = (String) newValue;
                    // Returning false rejects the edit, so a blank or whitespace-only name is not
                    // stored and the summary keeps the old name. Names with content are stored
                    // untrimmed.
                    if (newDeviceName.trim().length() > 0) {
                        preference.setSummary(newDeviceName);
                        return true;
                    }else return false;
                }
            });
        }

        EditTextPreference hotspotPasswordPref = (EditTextPreference) findPreference(getResources().getString(R.string.WIFI_HOTSPOT_PASSWORD_PREF_KEY));
        if(hotspotPasswordPref != null) {
            hotspotPasswordPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String newPassword = (String) newValue;
                    // Eight characters is the minimum accepted, so a seven-character entry shows
                    // the toast and the old value stays stored.
                    if (newPassword.length() >= 8) {
                        return true;
                    }else{
                        Toast.makeText(App_setting.this, R.string.invalid_password,Toast.LENGTH_LONG).show();
                        return false;
                    }

                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // prefs is the default preferences file that the preference screen writes to, so checkbox
        // toggles arrive at prefsListener.
        prefs.registerOnSharedPreferenceChangeListener(prefsListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
    }
}
