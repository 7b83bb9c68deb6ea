package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads request, an outside ad service that this build does not have.
 * It carries nothing, since no stand-in loads an ad.
 */
public class AdRequest {

    /**
     * b(String) adds a test device and a() builds the request, under the names their callers use.
     */
    public static class Builder {

        public Builder b(String testDeviceId) {
            return this;
        }

        public AdRequest a() {
            return new AdRequest();
        }
    }
}
