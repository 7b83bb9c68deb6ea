package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads request, an outside ad service that this build does not have.
 * It carries nothing, since no stand-in loads an ad.
 */
public class AdRequest {

    public static class Builder {

        public Builder addTestDevice(String testDeviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
