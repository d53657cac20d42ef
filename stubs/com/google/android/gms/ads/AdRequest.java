// Stand-in for Google Mobile Ads (com.google.android.gms.ads.AdRequest), which is not served here.
// Only the members the app calls; the request carries nothing anywhere.
package com.google.android.gms.ads;

public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
