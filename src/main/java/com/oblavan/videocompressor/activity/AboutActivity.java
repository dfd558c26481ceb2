/*
 * Shows the app's about screen: a fixed version label and a row of tappable layouts, each handing
 * off to an IntentUtil helper to open the store listing, rate the app, share its store link, open
 * the terms or privacy pages in a browser, or compose mail. All wiring happens once in onCreate,
 * and the remove-ads row is hidden when the flavor string equals "no_ads".
 */
package com.oblavan.videocompressor.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.oblavan.android_util.IntentUtil;
import com.oblavan.videocompressor.R;
import com.oblavan.videocompressor.constants.Flavor;

public class AboutActivity extends AppCompatActivity {

    // LAYOUT COMPONENTS
    private LinearLayout layTerms, layPrivacy, layContactUs,
            layShareApp, layRateUs, layRemoveAds;
    private TextView txtVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        layTerms = findViewById(R.id.layTerms);
        layPrivacy = findViewById(R.id.layPrivacy);
        layContactUs = findViewById(R.id.layContactUs);
        layShareApp = findViewById(R.id.layShareApp);
        layRateUs = findViewById(R.id.layRateUs);
        layRemoveAds = findViewById(R.id.layRemoveAds);
        txtVersion = findViewById(R.id.txtVersion);

        txtVersion.setText("1.0.0.1 (Free)");
        // Turns on the up arrow, whose taps arrive at onSupportNavigateUp below.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Only the exact string "no_ads" hides the row; any other flavor keeps it visible and
        // clickable.
        if (Flavor.get().equals("no_ads"))
            layRemoveAds.setVisibility(View.GONE);

        layRemoveAds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The package handed over is the paid_app_package_name resource, not this app's
                // own package.
                IntentUtil.intentGooglePlay(AboutActivity.this, getString(R.string.paid_app_package_name));
            }
        });

        layRateUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentUtil.intentRateApp(AboutActivity.this);
            }
        });

        layShareApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Arguments are the store URL, then a subject built as the share_app text followed
                // by the app name in square brackets, then the share_app text again.
                IntentUtil.intentShare(AboutActivity.this, getString(R.string.google_play_app_url),
                        getString(R.string.share_app) + " [" + getString(R.string.app_name) + "]",
                        getString(R.string.share_app));
            }
        });

        layTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentUtil.intentShowOnBrowser(AboutActivity.this, getString(R.string.terms_conditions_url), getString(R.string.show_in_browser));
            }
        });

        layPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentUtil.intentShowOnBrowser(AboutActivity.this, getString(R.string.privacy_policy_url), getString(R.string.show_in_browser));
            }
        });

        layContactUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The app name goes in as the second argument, and the last two arguments are
                // empty strings.
                IntentUtil.intentMailTo(AboutActivity.this, getString(R.string.developer_email), getString(R.string.app_name), "", "");
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation is routed through the back handler, so both paths leave the screen the
        // same way; the method then returns false.
        onBackPressed();
        return false;
    }

}
