/*
 * Shows fixed terms-of-use text, with sections on use, warranties and disclaimer, in one TextView.
 */
package quavero.appshare;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

public class ActivityTerms extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the privacy policy layout and its text view id, so edits to that layout also
        // change this screen.
        setContentView(R.layout.activity_privacy_policy);
        TextView tv_terms = findViewById(R.id.privacy_textView);

        tv_terms.setText(
                "Using the application:"+ "\n" +
                "By using this application, you agree to use this application in accordance with all applicable laws and you agree that you will not use this application in any way that violates any law or infringes any person or entity's rights (including but not limited to intellectual property rights)"+"\n"+"\n"+

                "Warranties:"+"\n"+
                "We provide this application without any warranty of any kind, either expressed or implied"+"\n"+"\n"+

                "Disclaimer:"+"\n"+
                "We do not guarantee the accuracy or truth of the information obtained from this application"+"\n"+"\n"
        );
    }
}
