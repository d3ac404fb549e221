// Stand-in for the ad network library (not the real one): no ad to show. See README.
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NO_FILL
}
