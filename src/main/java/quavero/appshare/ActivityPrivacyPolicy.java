/*
 * Shows a fixed privacy policy text, covering advertising data use and where to read later policy
 * changes, set directly into a single TextView.
 */
package quavero.appshare;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

public class ActivityPrivacyPolicy extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);
        TextView tv_privacy = findViewById(R.id.privacy_textView);

        // Paragraphs are separated by explicit newlines, with a blank line between the two
        // sections.
        tv_privacy.setText(
                "This application uses Google's AdMob to serve advertisements. AdMob uses the advertising ID from the device on which the ad is serving. AdMob may collect some information about users in compliance with its privacy policy. You can read the privacy policy of AdMob at:"+"\n"+
                "https://policies.google.com/technologies/partner-sites"+"\n"+
                "https://www.google.com/intl/en/policies/privacy/partners"+"\n"+
                "https://www.google.com/intl/en/policies/privacy"+"\n"+"\n"+

                "Changes to this privacy policy:"+"\n"+
                "We may change this privacy policy from time to time. You can read the full privacy policy of this app and any changes to this privacy policy at"+"\n"+
                "https://privacy.example/file-share-privacy-policy"+"\n"+"\n");
    }
}
