package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads listener, an outside ad service that this build does not
 * have. No stand-in ever calls onAdLoaded, since none loads an ad.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }
}
