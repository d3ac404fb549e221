// Stand-in for the ad network library (not the real one): no ad to show. See README.
package com.mopub.common;

public class MoPubReward {
}
