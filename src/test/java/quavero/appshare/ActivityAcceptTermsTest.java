/*
 * Robolectric test of the first-run flow. Pressing Start on ActivityAcceptTerms starts
 * MainActivity and finishes the terms screen, and MainActivity then shows five titled tabs. A
 * second launch of ActivityAcceptTerms forwards straight to MainActivity, which depends on state
 * kept by the first click, since the test does nothing between the two launches.
 */
package quavero.appshare;

import android.content.Intent;
import android.support.design.widget.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivityAcceptTermsTest {

    @Test
    public void termsAcceptedOnceThenMainOpensDirectly() {
        ActivityAcceptTerms terms = Robolectric.buildActivity(ActivityAcceptTerms.class).setup().get();
        android.widget.TextView text = terms.findViewById(R.id.textView_terms);
        assertTrue(text.getText().toString().contains("privacy policy"));
        assertTrue(text.getText().toString().contains("terms of service"));

        Ui.withText(terms.getWindow().getDecorView(), "Start").performClick();
        Intent next = shadowOf(terms).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Starting MainActivity is not enough: the terms screen must also finish itself.
        assertTrue(terms.isFinishing());

        // MainActivity is built from the very intent the terms screen sent, so any extras it
        // carried reach onCreate.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        TabLayout tabs = main.findViewById(R.id.tabs);
        assertEquals(5, tabs.getTabCount());
        String[] titles = {"Apps", "Music", "Videos", "Images", "Files"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], tabs.getTabAt(i).getText().toString());
        }

        // There is no click this time. Setup alone must forward to MainActivity and finish,
        // because the earlier Start click is remembered.
        ActivityController<ActivityAcceptTerms> again = Robolectric.buildActivity(ActivityAcceptTerms.class).setup();
        assertEquals(MainActivity.class.getName(),
                shadowOf(again.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.get().isFinishing());
    }
}
