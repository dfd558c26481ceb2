/*
 * Stand-in for the Google Mobile Ads class of this name (not rebuilt): there is no ad server here,
 * so no ad ever loads and no ad listener fires. Only the members the app calls.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest adRequest) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
