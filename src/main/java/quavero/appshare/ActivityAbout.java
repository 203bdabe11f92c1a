/*
 * Builds an about screen with a licenses heading followed by a colored details paragraph, plus a
 * version line read from the package manager. Three public handlers that take a View each start
 * one detail screen without extras.
 */
package quavero.appshare;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

public class ActivityAbout extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        TextView textView_licenses = findViewById(R.id.licenses_txt);
        SpannableStringBuilder licenses_spannableStringBuilder = new SpannableStringBuilder(getString(R.string.open_source_licenses));
        licenses_spannableStringBuilder.append("\n");
        // The span start is taken after the newline, so only the appended details text gets the
        // subtitle color, not the heading or the line break.
        int licenses_start = licenses_spannableStringBuilder.length();
        licenses_spannableStringBuilder.append(getString(R.string.license_details));
        ForegroundColorSpan license_span = new ForegroundColorSpan(getResources().getColor(R.color.colorSubtitle));
        licenses_spannableStringBuilder.setSpan(license_span, licenses_start,licenses_spannableStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView_licenses.setText(licenses_spannableStringBuilder);

        TextView versionTextView = findViewById(R.id.version_text_view);
        String versionTxt = "";
        Resources res = getResources();
        // The label is set before the lookup, so the view still shows the label and colon when the
        // package lookup throws or versionName is null.
        versionTxt = res.getString(R.string.version)+": ";
        PackageManager pm = getPackageManager();
        PackageInfo packageInfo;
        try {
            // Flag 0 asks for no extra package data, since only versionName is read.
            packageInfo = pm.getPackageInfo(getPackageName(), 0);
            String verName = packageInfo.versionName;
            if (verName != null) {
                versionTxt = versionTxt+verName;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        versionTextView.setText(versionTxt);
    }
    /**
     * Each handler ignores the clicked View and opens its screen on top of this one, so Back
     * returns here.
     */
    public void on_licenses(View v){
        Intent in = new Intent(this,ActivityLicensesDetails.class);
        startActivity(in);
    }
    public void on_privacy(View v){
        Intent in = new Intent(this,ActivityPrivacyPolicy.class);
        startActivity(in);
    }
    public void on_terms(View v){
        Intent in = new Intent(this, ActivityTerms.class);
        startActivity(in);
    }
}
