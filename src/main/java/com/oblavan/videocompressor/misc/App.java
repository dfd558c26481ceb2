/*
 * Application subclass that keeps a static reference to itself and, only when the build flavor is
 * "free", starts the Mobile Ads SDK on creation.
 */
package com.oblavan.videocompressor.misc;

import androidx.multidex.MultiDexApplication;

import com.oblavan.videocompressor.R;
import com.oblavan.videocompressor.constants.Flavor;
import com.google.android.gms.ads.MobileAds;

public class App extends MultiDexApplication {

    private static App app;

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance returns null until this assignment runs in onCreate.
        app = this;

        if (Flavor.get().equals("free")) {
            // Initialize ads
            MobileAds.initialize(this, getString(R.string.admob_app_id));
        }
    }

    public static App getInstance() {
        return app;
    }
}
