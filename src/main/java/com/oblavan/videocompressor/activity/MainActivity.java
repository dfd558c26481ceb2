/*
 * Drives a four-page compression wizard (choose files, settings, progress, finished) held in a
 * pager that cannot be swiped, so pages change only through the bottom buttons, the system back
 * key and public calls such as startOver. back, next and start move between pages and copy a
 * Details object from one page's fragment into the next, always calling setDetails before the
 * matching apply method. start checks the output directory, then launches EncodeService as a
 * foreground service with those details; cancel sends it a cancel command only while
 * ServiceMonitor reports it running. In the free flavor an interstitial ad is loaded after consent
 * and shown on reaching the finished page.
 */
package com.oblavan.videocompressor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.oblavan.adsconsent.AdsConsent;
import com.oblavan.android_util.classes.TabViewPager;
import com.oblavan.android_util.classes.Toasted;
import com.oblavan.filemanager.util.FileWrapper;
import com.oblavan.videocompressor.R;
import com.oblavan.videocompressor.constants.Flavor;
import com.oblavan.videocompressor.data.Details;
import com.oblavan.videocompressor.data.Results;
import com.oblavan.videocompressor.encode.EncodeService;
import com.oblavan.videocompressor.encode.ServiceMonitor;
import com.oblavan.videocompressor.fragment.FileChooseFragment;
import com.oblavan.videocompressor.fragment.FinishedFragment;
import com.oblavan.videocompressor.fragment.ProcessFragment;
import com.oblavan.videocompressor.fragment.SettingsFragment;
import com.oblavan.videocompressor.pager.SectionsPagerAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class MainActivity extends AppCompatActivity {

    // FRAGMENTS
    public FileChooseFragment fileChooseFragment;
    public SettingsFragment settingsFragment;
    public ProcessFragment processFragment;
    public FinishedFragment finishedFragment;

    // LAYOUT COMPONENTS
    private TabViewPager viewPager;
    private SectionsPagerAdapter sectionsPagerAdapter;
    private LinearLayout navigationLayout;
    private FrameLayout layBack, layNext, layStart, layCancel;

    // ADMOB
    private InterstitialAd adInterstitial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getSupportActionBar().setElevation(0);

        // LAYOUT CONFIGURATION
        viewPager = findViewById(R.id.view_pager);
        // A limit of 5 exceeds the four pages, so every fragment stays alive and keeps its state
        // while the user moves between pages.
        viewPager.setOffscreenPageLimit(5);
        // With swiping off, page changes come only from this class and its callers.
        viewPager.setSwipeEnabled(false);
        sectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager(), new Fragment[]{
                new FileChooseFragment(), new SettingsFragment(), new ProcessFragment(), new FinishedFragment()});
        viewPager.setAdapter(sectionsPagerAdapter);


        // NAVIGATION
        navigationLayout = findViewById(R.id.navigationLayout);
        layBack = findViewById(R.id.layBack);
        layNext = findViewById(R.id.layNext);
        layStart = findViewById(R.id.layStart);
        layCancel = findViewById(R.id.layCancel);


        // ADMOB
        if (Flavor.get().equals("free")) {
            // ADMOB
            adInterstitial = new InterstitialAd(this);
            adInterstitial.setAdUnitId(getString(R.string.admob_intersticial_0));
            // The ad is requested only once the consent flow supplies an AdRequest through the
            // listener, so the interstitial may still be unloaded when the finished page appears.
            new AdsConsent(this, new String[]{getString(R.string.admob_publisher_id)}, getString(R.string.privacy_policy_url)).withPersonalizedAdsOption().withNonPersonalizedAdsOption().setAdRequestListener(new AdsConsent.AdRequestListener() {
                @Override
                public void onGetAdRequest(AdRequest adRequest) {
                    adInterstitial.loadAd(adRequest);
                }
            }).start();
        }

        // ACTION INITIALIZATION
        layBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });
        layNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next();
            }
        });
        layStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                start();
            }
        });
        layCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });

        // VIEW PAGER LISTENER
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // This fires only on real page changes; the first page is handled by the explicit
                // call at the end of onCreate.
                checkNavigation(position);
            }
        });

        checkNavigation(viewPager.getCurrentItem());
    }

    // Pages: 0 = file choose, 1 = settings, 2 = process, 3 = finished
    public void checkNavigation(int position) {
        if (position == 0) {
            navigationLayout.removeAllViews();
            navigationLayout.addView(layNext);
        } else if (position == 1) {
            navigationLayout.removeAllViews();
            navigationLayout.addView(layBack);
            navigationLayout.addView(layStart);
        } else if (position == 3) {
            setEnabledBottomNavigation(false);
        }
    }

    private void back() {
        if (viewPager.getCurrentItem() == 1) {
            viewPager.setCurrentItem(0);

            // SET FILECHOOSE FRAGMENT SELECTED FILES
            if (settingsFragment.getDetails() != null) {
                // Re-adds the files from the settings details when the counts disagree: with 3
                // entries in the chooser list and 2 files in the details, 3 - 1 equals 2 and
                // nothing is added; with 2 entries and 2 files, the files are added.
                if (fileChooseFragment.getVideoFiles().size() - 1 != settingsFragment.getDetails().getVideoFiles().length)
                    fileChooseFragment.addFiles(settingsFragment.getDetails().getVideoFiles());
            }
        } else if (viewPager.getCurrentItem() == 2) {
            viewPager.setCurrentItem(1);

            // When the progress page has details, settings gets them only if it has none of its
            // own, so its current values are kept. With no details at all, the user goes on to the
            // first page.
            if (processFragment.getDetails() != null) {
                if (settingsFragment.getDetails() == null) {
                    settingsFragment.setDetails(processFragment.getDetails());
                    settingsFragment.applyDetails();
                }
            } else {
                viewPager.setCurrentItem(0);
            }
        }
    }

    private void next() {
        if (viewPager.getCurrentItem() == 0) {
            viewPager.setCurrentItem(1);
            Details details = fileChooseFragment.getDetails();
            settingsFragment.setDetails(details);
            settingsFragment.applyDetails();
        } else if (viewPager.getCurrentItem() == 2) {
            // The finished page gets both the details and the results of the progress page, each
            // set before its apply call.
            viewPager.setCurrentItem(3);
            Details details = processFragment.getDetails();
            finishedFragment.setDetails(details);
            finishedFragment.applyDetails();
            Results results = processFragment.getResults();
            finishedFragment.setResults(results);
            finishedFragment.applyResults();

            // The flavor check comes first, so the && short-circuits and isLoaded is never reached
            // in flavors where the ad is null. The ad shows only if its load has already
            // completed.
            if (Flavor.get().equals("free") && adInterstitial.isLoaded()) {
                adInterstitial.show();
            }
        }
    }

    private void start() {
        Details details = settingsFragment.getCompressionDetails();

        boolean canProceed = false;

        // Any exception from building or querying the FileWrapper is logged and leaves canProceed
        // false, which sends the user to the invalid-directory branch.
        try {
            FileWrapper fileWrapper = new FileWrapper(getApplicationContext(), details.getOutputDirectoryUri());

            // All four conditions must hold: a non-null URI, write access, read access and a
            // non-null directory name.
            if (details.getOutputDirectoryUri() != null && fileWrapper.canWrite() && fileWrapper.canRead() && fileWrapper.getName() != null)
                canProceed = true;

            Log.e(getClass().getName(), "Output directory: " + details.getOutputDirectoryUri());
        } catch (Exception e) {
            Log.e(getClass().getName(), Log.getStackTraceString(e));
        }

        if (canProceed) {
            // The progress page is prepared with the same details that go to the service in the
            // intent. The bottom bar is then hidden until one of the public setEnable methods
            // shows it again.
            viewPager.setCurrentItem(2);
            processFragment.setDetails(details);
            processFragment.applyInitialValues();
            processFragment.startEncodeService();
            Intent intent = new Intent(MainActivity.this, EncodeService.class);
            intent.putExtra(EncodeService.COMMAND, EncodeService.COMMAND_START);
            intent.putExtra(EncodeService.PARAM_DETAILS, details);
            // The service is started as a foreground service, so on Android versions that require
            // it, EncodeService must call startForeground shortly after starting.
            ContextCompat.startForegroundService(MainActivity.this, intent);
            setEnabledBottomNavigation(false);
        } else {
            settingsFragment.directoryUriInvalid();
            Toasted.showText(getApplicationContext(), getString(R.string.must_choose_output_dir), Toast.LENGTH_SHORT);
        }
    }

    private void cancel() {
        // With no running service, the tap is ignored. The command travels as an extra on a new
        // start intent, which reaches the already-running service.
        if (ServiceMonitor.isRunning()) {
            Intent intent = new Intent(MainActivity.this, EncodeService.class);
            intent.putExtra(EncodeService.COMMAND, EncodeService.COMMAND_CANCEL);
            ContextCompat.startForegroundService(MainActivity.this, intent);
        }
    }

    /**
     * Resets settings and file choice before returning to page 0; the page change then reaches
     * checkNavigation through the pager listener.
     */
    public void startOver() {
        settingsFragment.startOver();
        fileChooseFragment.startOver();
        viewPager.setCurrentItem(0);
    }

    /**
     * Each setEnable method either shows the bar with a single button, dropping any others, or
     * hides it and empties it.
     */
    public void setEnableCancel(boolean enabled) {
        if (enabled) {
            setEnabledBottomNavigation(true);
            navigationLayout.removeAllViews();
            navigationLayout.addView(layCancel);
        } else {
            setEnabledBottomNavigation(false);
            navigationLayout.removeAllViews();
        }
    }

    public void setEnableNext(boolean enabled) {
        if (enabled) {
            setEnabledBottomNavigation(true);
            navigationLayout.removeAllViews();
            navigationLayout.addView(layNext);
        } else {
            setEnabledBottomNavigation(false);
            navigationLayout.removeAllViews();
        }
    }

    public void setEnableStart(boolean enabled) {
        if (enabled) {
            setEnabledBottomNavigation(true);
            navigationLayout.removeAllViews();
            navigationLayout.addView(layStart);
        } else {
            setEnabledBottomNavigation(false);
            navigationLayout.removeAllViews();
        }
    }

    public void setEnableBack(boolean enabled) {
        if (enabled) {
            setEnabledBottomNavigation(true);
            navigationLayout.removeAllViews();
            navigationLayout.addView(layBack);
        } else {
            setEnabledBottomNavigation(false);
            navigationLayout.removeAllViews();
        }
    }

    /**
     * GONE rather than INVISIBLE, so the hidden bar gives its space back to the layout.
     */
    public void setEnabledBottomNavigation(boolean value) {
        if (value) {
            navigationLayout.setVisibility(View.VISIBLE);
        } else {
            navigationLayout.setVisibility(View.GONE);
        }
    }

    public TabViewPager getViewPager() {
        return viewPager;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the About item is handled; the method returns false for every item.
        if (item.getItemId() == R.id.menuAbout) {
            Intent intent = new Intent(MainActivity.this, AboutActivity.class);
            startActivity(intent);
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        int position = viewPager.getCurrentItem();
        if (position == 0) {
            super.onBackPressed();
        } else if (position == 1) {
            back();
        } else if (position == 2) {
            // On the progress page, back works only while the Back button sits in the bar;
            // findViewById searches the bar's children, so a removed button blocks it.
            if (navigationLayout.findViewById(R.id.layBack) != null) {
                back();
            }
        } else if (position == 3) {
            // On the finished page, the back key starts a new session instead of leaving the
            // activity.
            startOver();
        }
    }

}
