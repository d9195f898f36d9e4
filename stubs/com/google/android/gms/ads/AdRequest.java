/*
 * Stand-in for the ad network's AdRequest (play-services-ads before 20.0.0). A request carries
 * nothing: the stand-in network never serves an ad.
 */
package com.google.android.gms.ads;

public final class AdRequest {

    /** No ad in the network's inventory for this request. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
