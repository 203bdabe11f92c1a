/*
 * Gates entry to the app behind acceptance of the privacy policy and terms of service. onCreate
 * reads a boolean from default shared preferences. If the boolean is already set, onCreate
 * forwards straight to MainActivity and finishes. Otherwise it shows a sentence with two
 * underlined, tappable phrases that open the policy and terms screens. on_start stores the flag
 * and moves on, so later launches skip this screen.
 */
package quavero.appshare;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

public class ActivityAcceptTerms extends AppCompatActivity {
    SharedPreferences prefs;
    /**
     * The same key is read in onCreate and written in on_start, and changing it would make earlier
     * acceptances be forgotten.
     */
    final String termsKey = "TERMS_ACCEPTED_PREF_KEY";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs  = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Defaults to false, so a fresh install or cleared app data shows the screen.
        boolean terms_accepted = prefs.getBoolean(termsKey,
                                                   false);
        if(terms_accepted){
            Intent intent = new Intent(ActivityAcceptTerms.this, MainActivity.class);
            startActivity(intent);
            // finish keeps this screen off the back stack, so Back from MainActivity does not
            // return here, and return skips setContentView for a closing activity.
            finish();
            return;
        }
        setContentView(R.layout.activity_accept_terms);

        TextView textView_terms_of_service = findViewById(R.id.textView_terms);
        Resources res = getResources();
        SpannableStringBuilder terms_spannableStringBuilder = new SpannableStringBuilder(res.getString(R.string.using_gree_the_terms_of_service));
        terms_spannableStringBuilder.append(" ");
        // Each link's start is recorded before its text is appended, and its end is the builder
        // length right after, so both spans cover exactly that phrase.
        int privacy_start = terms_spannableStringBuilder.length();
        terms_spannableStringBuilder.append(res.getString(R.string.privacy_policy));
        UnderlineSpan span = new UnderlineSpan();
        terms_spannableStringBuilder.setSpan(span, privacy_start, terms_spannableStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ClickableSpan clickableSpan = new ClickableSpan() {
            public void onClick(View textView){
                Intent intent = new Intent(ActivityAcceptTerms.this, ActivityPrivacyPolicy.class);
                startActivity(intent);
            }
        };
        terms_spannableStringBuilder.setSpan(clickableSpan, privacy_start, terms_spannableStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The separator is appended after the first spans are set, and SPAN_EXCLUSIVE_EXCLUSIVE
        // keeps those spans from growing over " and ".
        terms_spannableStringBuilder.append(" ").append(res.getString(R.string.and)).append(" ");
        int terms_start = terms_spannableStringBuilder.length();
        terms_spannableStringBuilder.append(res.getString(R.string.terms_of_service));
        UnderlineSpan underlineSpan_terms = new UnderlineSpan();
        terms_spannableStringBuilder.setSpan(underlineSpan_terms, terms_start, terms_spannableStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ClickableSpan clickableSpan_terms = new ClickableSpan() {
            public void onClick(View textView){
                Intent intent = new Intent(ActivityAcceptTerms.this, ActivityTerms.class);
                startActivity(intent);
            }
        };
        terms_spannableStringBuilder.setSpan(clickableSpan_terms, terms_start, terms_spannableStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView_terms_of_service.setText(terms_spannableStringBuilder);
        // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpans, and
        // the links would do nothing.
        textView_terms_of_service.setMovementMethod(LinkMovementMethod.getInstance());

    }

    public void on_start(View v){
        // apply writes to disk in the background, but the in-memory value is updated at once, so
        // the next onCreate already sees true.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(termsKey,true);
        editor.apply();
        Intent intent = new Intent(ActivityAcceptTerms.this, MainActivity.class);
        startActivity(intent);
        finish();
    }
}
