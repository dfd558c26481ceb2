/*
 * Stand-in for the maker's ads consent library (not rebuilt): no consent form is asked for here;
 * start() hands the listener a plain AdRequest at once. Only the members the app calls.
 */
package com.oblavan.adsconsent;

import android.app.Activity;

import com.google.android.gms.ads.AdRequest;

public class AdsConsent {

    private AdRequestListener adRequestListener;

    public AdsConsent(Activity activity, String[] publisherIds, String privacyPolicyUrl) {
    }

    public AdsConsent withPersonalizedAdsOption() {
        return this;
    }

    public AdsConsent withNonPersonalizedAdsOption() {
        return this;
    }

    public AdsConsent setAdRequestListener(AdRequestListener adRequestListener) {
        this.adRequestListener = adRequestListener;
        return this;
    }

    public void start() {
        if (adRequestListener != null) {
            adRequestListener.onGetAdRequest(new AdRequest.Builder().build());
        }
    }

    public interface AdRequestListener {
        void onGetAdRequest(AdRequest adRequest);
    }
}
