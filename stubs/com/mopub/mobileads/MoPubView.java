// Stand-in for the ad network library (not the real one): no ad to show. See README.
package com.mopub.mobileads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MoPubView extends FrameLayout {
    public MoPubView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdUnitId(String adUnitId) {
    }

    // Shows nothing: there is no ad and no listener to tell.
    public void loadAd() {
    }

    public void destroy() {
    }
}
