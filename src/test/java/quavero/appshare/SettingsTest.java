/*
 * Tests App_setting's preference screen by tapping rows of its list as a user would, and by typing
 * into text preferences through their dialogs. pref looks a preference up by the string resource
 * that holds its key. tap clicks the list row whose adapter item is that same object, and type
 * also fills the dialog and presses OK. The last test moves between MainActivity, the Wi-Fi picker
 * and settings, stopping and restarting the lists so they reload after the system-apps setting
 * changes.
 */
package quavero.appshare;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 11: the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Holds the APK that showingSystemAppsReloadsBothAppLists installs.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    App_setting settings;

    void open() {
        settings = Robolectric.buildActivity(App_setting.class).setup().get();
    }

    Preference pref(int key) {
        // Keys are string resources, so each key is resolved through the screen before
        // findPreference.
        return settings.findPreference(settings.getString(key));
    }

    void tap(int key) {
        ListView list = settings.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // An identity check works because the adapter hands back the same Preference objects
            // that findPreference returns.
            if (list.getAdapter().getItem(i) == pref(key)) {
                Ui.click(list, i);
                return;
            }
        }
        throw new AssertionError("no such preference");
    }

    /** Opens a text setting, types the text and taps OK. */
    void type(int key, String text) {
        tap(key);
        // The dialog is captured right after the tap opens it. The text goes into the preference's
        // own EditText, which the dialog shows, and OK commits it.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditTextPreference) pref(key)).getEditText().setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets work posted by the OK click, such as toasts or summary updates, run before the test
        // asserts.
        Ui.waitForIdle();
    }

    @Test
    public void linkAndApkSharingExcludeEachOther() {
        open();
        CheckBoxPreference apk = (CheckBoxPreference) pref(R.string.share_apps_apk_pref_key);
        CheckBoxPreference link = (CheckBoxPreference) pref(R.string.share_apps_link_pref_key);
        // APK sharing starts checked. Tapping link checks it and unchecks APK, and tapping APK
        // does the reverse.
        assertTrue(apk.isChecked());
        tap(R.string.share_apps_link_pref_key);
        assertTrue(link.isChecked());
        assertFalse(apk.isChecked());
        tap(R.string.share_apps_apk_pref_key);
        assertTrue(apk.isChecked());
        assertFalse(link.isChecked());
    }

    @Test
    public void deviceNameRefusesABlankOneAndShowsAsSummary() {
        open();
        Preference name = pref(R.string.WIFI_DEVICE_NAME_PREF_KEY);
        // Before any text is typed, the summary is the device model.
        assertEquals(Build.MODEL, name.getSummary());
        type(R.string.WIFI_DEVICE_NAME_PREF_KEY, "Kitchen phone");
        assertEquals("Kitchen phone", name.getSummary());
        // A name of only spaces is refused, so both the summary and the stored text keep the
        // previous name.
        type(R.string.WIFI_DEVICE_NAME_PREF_KEY, "   ");
        assertEquals("Kitchen phone", name.getSummary());
        assertEquals("Kitchen phone", ((EditTextPreference) name).getText());
    }

    @Test
    public void shortHotspotPasswordIsRefusedWithAToast() {
        // Below API 26 the settings hold the hotspot password, which only that hotspot uses.
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is lowered only around open, so the screen is built as on API 25. It is restored
        // in finally even if open throws, because the static field is shared with later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        try {
            open();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertNull(ShadowToast.getTextOfLatestToast());
        type(R.string.WIFI_HOTSPOT_PASSWORD_PREF_KEY, "1234567");
        assertEquals("The password must have 8 characters at least", ShadowToast.getTextOfLatestToast());
        // The refused seven-character password leaves the existing value "123456789", while an
        // eight-character one is accepted.
        assertEquals("123456789", ((EditTextPreference) pref(R.string.WIFI_HOTSPOT_PASSWORD_PREF_KEY)).getText());
        type(R.string.WIFI_HOTSPOT_PASSWORD_PREF_KEY, "12345678");
        assertEquals("12345678", ((EditTextPreference) pref(R.string.WIFI_HOTSPOT_PASSWORD_PREF_KEY)).getText());
    }

    @Test
    public void showingSystemAppsReloadsBothAppLists() throws Exception {
        AppsTabTest.install(tmp.newFile("clock.apk"), "com.example.clock", "Clock", "3", ApplicationInfo.FLAG_SYSTEM);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ListView apps = main.get().findViewById(R.id.listView1);
        Ui.waitFor(() -> apps.getAdapter() != null);
        // Paused and stopped before the setting changes, so restart and resume make the list
        // reload with system apps shown.
        main.pause().stop();
        open();
        tap(R.string.show_system_apps_pref_key);
        main.restart().resume();
        // The first tap turned the setting on, so the system app must appear once the reload ends.
        Ui.waitFor(() -> apps.getAdapter().getCount() > 0 && contains(apps, "com.example.clock"));

        ActivityController<Wifi_select_file_to_send_Activity> picker =
                Robolectric.buildActivity(Wifi_select_file_to_send_Activity.class).setup();
        ListView wifiApps = picker.get().findViewById(R.id.listView1);
        Ui.waitFor(() -> wifiApps.getAdapter() != null && contains(wifiApps, "com.example.clock"));
        picker.pause().stop();
        // The second tap turns the setting off, and the picker's restart must drop the system app.
        tap(R.string.show_system_apps_pref_key);
        picker.restart().resume();
        Ui.waitFor(() -> !contains(wifiApps, "com.example.clock"));
    }

    /**
     * Matches rows whose adapter item equals the package name string.
     */
    static boolean contains(ListView list, String item) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) if (item.equals(list.getAdapter().getItem(i))) return true;
        return false;
    }
}
