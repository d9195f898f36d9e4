/*
 * Stand-in for the ad network's AdListener (play-services-ads before 20.0.0), which is not
 * served by a reachable registry. Only the callbacks that the app overrides.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdLeftApplication() {
    }
}
