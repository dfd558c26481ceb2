/*
 * Opens the About screen from the main screen's options menu. Checks its version text, its up
 * arrow, the intent behind each link row, and that navigating up closes it.
 */
package com.oblavan.videocompressor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;

import androidx.appcompat.app.ActionBar;

import com.oblavan.videocompressor.activity.AboutActivity;
import com.oblavan.videocompressor.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AboutTest extends JobTest {

    @Test
    public void aboutShowsTheVersionAndItsLinks() {
        MainActivity activity = startApp();
        // A PopupMenu with no anchor serves here only as a way to get an empty Menu for the
        // activity to fill.
        Menu menu = new PopupMenu(activity, null).getMenu();
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(R.id.menuAbout));
        // Robolectric records started activities instead of running them, so About is built from
        // the intent the menu item started.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();

        assertEquals("1.0.0.1 (Free)", text(about.getWindow().getDecorView(), R.id.txtVersion));
        assertTrue((about.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        click(about, R.id.layTerms);
        assertEquals(about.getString(R.string.terms_conditions_url), chosen(about).getDataString());
        click(about, R.id.layPrivacy);
        assertEquals(about.getString(R.string.privacy_policy_url), chosen(about).getDataString());
        click(about, R.id.layContactUs);
        Intent mail = chosen(about);
        assertEquals("mailto:" + about.getString(R.string.developer_email), mail.getDataString());
        assertEquals("Video Compressor", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        click(about, R.id.layShareApp);
        Intent share = chosen(about);
        assertEquals(about.getString(R.string.google_play_app_url), share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Share app [Video Compressor]", share.getStringExtra(Intent.EXTRA_SUBJECT));
        click(about, R.id.layRateUs);
        // Rate us starts the store intent directly, without a chooser, and its market form is the
        // one recorded.
        assertEquals("market://details?id=com.oblavan.videocompressor", shadowOf(about).getNextStartedActivity().getDataString());
        assertEquals(View.VISIBLE, about.findViewById(R.id.layRemoveAds).getVisibility());
        click(about, R.id.layRemoveAds);
        // Remove ads opens the store page of the paid package instead of this app's.
        assertEquals("market://details?id=" + about.getString(R.string.paid_app_package_name), shadowOf(about).getNextStartedActivity().getDataString());

        about.onSupportNavigateUp();
        assertTrue(about.isFinishing());
    }
}
