package com.torneto.addghost.houseads;

import android.app.Activity;

import com.mopub.mobileads.MoPubInterstitial;
import com.torneto.addghost.gdpr.GDPRCheckActivity;

/**
 * Owns one interstitial and passes its callbacks on to the listener.
 */
public class InterstitialAdManager {

    /**
     * The interstitial's own callbacks: loaded, failed, shown, clicked and dismissed.
     */
    public interface InterstitialListener extends MoPubInterstitial.InterstitialAdListener {
    }

    private final Activity activity;
    private final MoPubInterstitial interstitial;

    public InterstitialAdManager(Activity activity, String adUnitId) {
        this.activity = activity;
        interstitial = new MoPubInterstitial(activity, adUnitId);
    }

    public void setListener(InterstitialListener listener) {
        interstitial.setInterstitialAdListener(listener);
    }

    /**
     * Requested only once ads may be requested.
     */
    public void loadAd() {
        if (GDPRCheckActivity.canRequestAds(activity)) interstitial.load();
    }

    public boolean isReady() {
        return interstitial.isReady();
    }

    public void show() {
        interstitial.show();
    }

    public void destroy() {
        interstitial.destroy();
    }
}
