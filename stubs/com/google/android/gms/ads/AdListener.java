package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads listener, an outside ad service that this build does not
 * have. a() is the "ad loaded" callback under the name its callers use; no stand-in ever calls it,
 * since none loads an ad.
 */
public abstract class AdListener {

    public void a() {
    }
}
