/*
 * Listens to the fragment's interstitial ad. On the first successful load it replaces itself with
 * a listener that shows a toast on load, close and load failure, and starts a new load after each
 * close using the fragment's shared adRequest.
 */
package com.bellevo.appclonemultiaccount.ui.fragment;

import android.widget.Toast;

import com.google.android.gms.ads.AdListener;

class InterstitialAdListener extends AdListener {

        /**
         * Kept so the callbacks can reach the fragment's public ad fields.
         */
        final CloneAppFragment fragment;

        InterstitialAdListener(CloneAppFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onAdLoaded() {
            // From here the replacement handles every later callback, and this listener receives
            // none.
            fragment.mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    Toast.makeText(fragment.getActivity(), "Ad is loaded!", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onAdClosed() {
                    Toast.makeText(fragment.getActivity(), "Ad is closed!", Toast.LENGTH_SHORT).show();
                    // Loading again after a close keeps an ad ready for the next show call.
                    fragment.mInterstitialAd.loadAd(fragment.adRequest);
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    Toast.makeText(fragment.getActivity(), "Ad is error!", Toast.LENGTH_SHORT).show();
                }

            });
        }
    }
