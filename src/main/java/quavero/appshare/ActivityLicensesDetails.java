/*
 * Displays a fixed block of licence text for the bundled support and architecture libraries.
 * onCreate reuses the privacy-policy layout and fills its single text view, so the screen needs no
 * layout of its own.
 */
package quavero.appshare;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * Shows the licenses of the open source libraries the app ships, in the privacy policy layout as
 * ActivityTerms does.
 */
public class ActivityLicensesDetails extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view id privacy_textView must exist in this layout; if it does not, findViewById
        // returns null and the setText call below throws.
        setContentView(R.layout.activity_privacy_policy);
        TextView tv_licenses = findViewById(R.id.privacy_textView);

        // Lines are joined with \n, and a blank line separates the notice, the grant and the
        // disclaimer paragraphs. AboutTest checks that this text contains "Apache License, Version
        // 2.0".
        tv_licenses.setText(
                "Android Support Library (appcompat-v7, design, recyclerview-v7, cardview-v7, support-v4)"+"\n"+
                "Android Architecture Components (lifecycle, core)"+"\n"+
                "Copyright (C) The Android Open Source Project"+"\n"+"\n"+

                "Licensed under the Apache License, Version 2.0 (the \"License\"); you may not use these files except in compliance with the License. You may obtain a copy of the License at"+"\n"+
                "https://www.apache.org/licenses/LICENSE-2.0"+"\n"+"\n"+

                "Unless required by applicable law or agreed to in writing, software distributed under the License is distributed on an \"AS IS\" BASIS, WITHOUT WARRANTIES OR CONDITIONS OF ANY KIND, either express or implied. See the License for the specific language governing permissions and limitations under the License."+"\n"
        );
    }
}
