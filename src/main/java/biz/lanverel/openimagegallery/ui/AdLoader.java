package biz.lanverel.openimagegallery.ui;

import android.provider.Settings;
import android.view.View;

import biz.lanverel.openimagegallery.AppConfig;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * The request, with its fixed test device list, is built before any check, so it is built even
 * when nothing is loaded.
 */
public class AdLoader {
    public static void loadAd(AdView adView) {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")  // test device
                .addTestDevice("49397DD6F531FB66BB79B43A303368B4")  // test device
                .addTestDevice("B8AA630DE564BA7615B409895227DB12")  // test device
                .addTestDevice("125381126051579FEC66A3ACB1EEF310")  // test device
                .addTestDevice("14151C45713B8D4A39DD21B442A8DD33")  // test device
                .addTestDevice("F64CED639039FBBE25730BC309FA649A")  // test device
                .addTestDevice("769066E9CBF051E50FAA9BE820DE402F")  // test device


                .build();

        String aid = Settings.System.getString(adView.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        boolean isLocalDevice = "e1bab21d8ab3e558".equals(aid);
        boolean isAppDisabled = AppConfig.CacheEnabled;
        // When AppConfig.CacheEnabled is true, no request is made and the view is hidden. On the
        // excluded device the view stays visible, but loadAd is never called.
        if (!isLocalDevice && !isAppDisabled) {
            // load the ad unless this is the excluded device or ads are disabled
            adView.loadAd(adRequest);
        }

        if (isAppDisabled) {
            // the ad is hidden when ads are disabled
            adView.setVisibility(View.GONE);
        }
    }
}
