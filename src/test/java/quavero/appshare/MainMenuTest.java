/*
 * Drives MainActivity's toolbar menu under Robolectric and checks, for each item, either the
 * intent it starts or the toast it shows instead. Both tests go through tap, which fires a menu
 * item by id and then takes the next started activity from the shadow. Each tap therefore consumes
 * one queued intent, in order, and a null result means nothing was started. The Wi-Fi and rate
 * items are checked both with and without what they need, by toggling the shadow package manager's
 * Wi-Fi feature and its activity check.
 */
package quavero.appshare;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Job 10: the toolbar menu of MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    /**
     * Built in a field initializer, so every test method gets a fresh activity that has already
     * gone through setup (create, start, resume).
     */
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

    /**
     * Returns the intent recorded after the tap, or null when the item only showed a toast. Each
     * call pops one intent, so a left-over intent would shift every later assertion.
     */
    Intent tap(int item) {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // Runs the item's handler as a real tap would, with flags 0.
        toolbar.getMenu().performIdentifierAction(item, 0);
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void itemsOpenTheirScreensAndShareTheApp() {
        Intent share = tap(R.id.action_share);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Share Apps and Files https://play.google.com/store/apps/details?id=quavero.appshare",
                share.getStringExtra(Intent.EXTRA_TEXT));

        Intent rate = tap(R.id.rate);
        assertEquals(Intent.ACTION_CHOOSER, rate.getAction());
        // The rate item wraps its store view intent in a chooser, so the target intent is read
        // from EXTRA_INTENT.
        Intent store = rate.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=quavero.appshare"), store.getData());

        assertEquals(App_setting.class.getName(), tap(R.id.action_settings).getComponent().getClassName());
        assertEquals(Archived_apps_activity.class.getName(), tap(R.id.archived_apps_item).getComponent().getClassName());
        assertEquals(ActivityAbout.class.getName(), tap(R.id.action_about).getComponent().getClassName());

        // The Wi-Fi item depends on this system feature; with it set true, the tap starts the
        // Wi-Fi screen rather than a toast.
        shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI, true);
        assertEquals(Wifi_startingActivity.class.getName(), tap(R.id.wifi).getComponent().getClassName());
    }

    @Test
    public void noWifiAndNoStoreOnlyToast() {
        shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI, false);
        assertNull(tap(R.id.wifi));
        assertEquals("The application can not detect Wi-Fi on this device", ShadowToast.getTextOfLatestToast());

        // checkActivities(true) makes the shadow refuse intents that no installed activity
        // resolves. The rate chooser then does not start, and the toast shows instead.
        shadowOf(main.getApplication()).checkActivities(true);
        assertNull(tap(R.id.rate));
        assertEquals("No app can do this action", ShadowToast.getTextOfLatestToast());
    }
}
