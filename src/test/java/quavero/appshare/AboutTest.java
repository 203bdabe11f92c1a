/*
 * Robolectric test of the about screen. It builds ActivityAbout and checks the coloured licences
 * heading and the version line. It then taps each of three texts and checks which activity the
 * started intent names. screenText builds each opened screen on its own and reads the shared
 * privacy_textView, so one helper checks all three text screens.
 */
package quavero.appshare;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 2: the about screen and the licences, privacy and terms screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    /**
     * Builds and fully sets up the given activity, then returns the text of its privacy_textView.
     * It works only for screens whose layout holds that id.
     */
    static String screenText(Class<? extends android.app.Activity> screen) {
        android.app.Activity activity = Robolectric.buildActivity(screen).setup().get();
        return ((TextView) activity.findViewById(R.id.privacy_textView)).getText().toString();
    }

    @Test
    public void showsLicencesAndVersionAndOpensTheTextScreens() {
        ActivityAbout about = Robolectric.buildActivity(ActivityAbout.class).setup().get();
        TextView licences = about.findViewById(R.id.licenses_txt);
        String heading = "Open source licenses\n";
        assertTrue(licences.getText().toString().startsWith(heading));
        Spanned text = (Spanned) licences.getText();
        ForegroundColorSpan[] spans = text.getSpans(0, text.length(), ForegroundColorSpan.class);
        // The first foreground colour span starts just after the heading and its newline. The
        // heading is 21 characters, so the span starts at index 21 and the heading itself stays
        // uncoloured.
        assertEquals(heading.length(), text.getSpanStart(spans[0]));
        assertEquals("Version: 4.1", ((TextView) about.findViewById(R.id.version_text_view)).getText().toString());

        // opened and buttons are parallel arrays: the button text at index i must start the
        // activity class at the same index.
        Class<?>[] opened = {ActivityLicensesDetails.class, ActivityPrivacyPolicy.class, ActivityTerms.class};
        String[] buttons = {"Open source licenses", "privacy policy", "terms of service"};
        for (int i = 0; i < buttons.length; i++) {
            Ui.withText(about.getWindow().getDecorView(), buttons[i]).performClick();
            // getNextStartedActivity pops intents in the order they were started, so each click is
            // checked only against the intent it started.
            Intent intent = shadowOf(about).getNextStartedActivity();
            assertEquals(opened[i].getName(), intent.getComponent().getClassName());
        }
        assertTrue(screenText(ActivityLicensesDetails.class).contains("Apache License, Version 2.0"));
        assertTrue(screenText(ActivityPrivacyPolicy.class).contains("Changes to this privacy policy"));
        assertTrue(screenText(ActivityTerms.class).contains("Using the application"));
    }
}
