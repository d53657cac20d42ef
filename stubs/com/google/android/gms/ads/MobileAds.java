// Stand-in for Google Mobile Ads (com.google.android.gms.ads.MobileAds), which is not served here.
// Only the member the app calls; it contacts nothing.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context, String applicationId) {
    }
}
