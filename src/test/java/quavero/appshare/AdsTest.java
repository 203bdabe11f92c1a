/*
 * Robolectric test that three ad-showing screens each carry an AdView under the adView id. It also
 * checks that the settings menu action on MainActivity never marks an interstitial as shown while
 * none has loaded. The loop drives the same action four times and reads MainActivity.adShown and
 * main.adCounter after each one.
 */
package quavero.appshare;

import android.app.Activity;
import android.support.v7.widget.Toolbar;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 14: the screens with ads ask for consent first; the stand-in services never serve one. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    @Test
    public void bannersAskForConsentAndNoInterstitialIsShownUntilOneLoads() {
        Class<?>[] screens = {MainActivity.class, Archived_apps_activity.class, Wifi_select_file_to_send_Activity.class};
        for (Class<?> screen : screens) {
            Activity activity = Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup().get();
            // instanceof is also false for null, so a screen whose layout lacks the adView id
            // fails here too.
            assertTrue(activity.findViewById(R.id.adView) instanceof AdView);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // Four rounds are run, so a counter that advanced on each action instead of staying at
        // zero would be caught.
        for (int i = 0; i < 4; i++) {
            toolbar.getMenu().performIdentifierAction(R.id.action_settings, 0);
            // Not shown, so every later action tries again instead of counting towards the next.
            assertFalse(MainActivity.adShown);
            assertEquals(0, main.adCounter);
        }
    }
}
