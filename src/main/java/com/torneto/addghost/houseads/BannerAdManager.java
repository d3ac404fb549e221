/*
 * Holds the banner view from the activity's layout, passing on its unit id, visibility and
 * teardown, and holds back each load until the consent check allows ads.
 */
package com.torneto.addghost.houseads;

import android.app.Activity;

import com.mopub.mobileads.MoPubView;
import com.torneto.addghost.R;
import com.torneto.addghost.gdpr.GDPRCheckActivity;

/**
 * Owns the banner view of the editor's layout.
 */
public class BannerAdManager {
    private final Activity activity;
    private final MoPubView adView;

    public BannerAdManager(Activity activity) {
        this.activity = activity;
        // Looked up once in the constructor, so the activity's content view must already be set
        // when this manager is made.
        adView = (MoPubView) activity.findViewById(R.id.banner_ad);
    }

    public void setAdUnitId(String adUnitId) {
        adView.setAdUnitId(adUnitId);
    }

    /**
     * Requested only once ads may be requested.
     */
    public void loadAd() {
        if (GDPRCheckActivity.canRequestAds(activity)) adView.loadAd();
    }

    public void setVisibility(int visibility) {
        adView.setVisibility(visibility);
    }

    public void destroy() {
        adView.destroy();
    }
}
