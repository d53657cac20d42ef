/*
 * Main gallery screen. It sets up the ad and Facebook SDKs, hosts one GalleryFragment kept under
 * its tag, and shows a feedback prompt whose sent text gets device details appended before it is
 * mailed. Back is handled in stages. A photo view on the back stack gets the press first. A
 * favorites view then returns to the default search. Otherwise the app closes only on a second
 * press within five seconds, optionally clearing the cache first.
 */
package biz.lanverel.openimagegallery;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.appfeedback.ui.dialog.FeedbackBuilder;
import com.facebook.FacebookSdk;
import com.google.android.gms.ads.MobileAds;

import mail.support.util.MailHelper;

public class GalleryActivity extends AppCompatActivity {

    /**
     * Set in onCreate, either newly created or found by tag after recreation, and read by
     * onBackPressed.
     */
    GalleryFragment galleryFragment;

    /**
     * Time of the last press that showed the exit toast. It starts at 0, so the first press always
     * shows the toast.
     */
    private long lastBackPress;

    @Override
    public void onBackPressed() {
        // If the photo view is on the back stack, let it handle the back press.
        boolean containsFragment = false;
        // Checks every back-stack entry by name, and the photo view counts as showing if any entry
        // matches.
        for (int n = 0; n < getSupportFragmentManager().getBackStackEntryCount(); n++)
        {
            FragmentManager.BackStackEntry entry = getSupportFragmentManager().getBackStackEntryAt(n);
            if (PhotoViewFragment.getFragmentName().equals(entry.getName()))
                containsFragment = true;
        }
        if (containsFragment)
        {
            // The press is consumed even when no PhotoViewFragment is found under that tag.
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(PhotoViewFragment.getFragmentName());
            if(fragment != null && fragment instanceof PhotoViewFragment)
                ((PhotoViewFragment)fragment).goBack();
            return;
        }
        // If favorites showing, go back to the default search.
        if (galleryFragment.getState().showingFavorites)
        {
            // Both branches rerun the default empty search, and only the second also refreshes the
            // options menu.
            if (galleryFragment.getState().getUidsForType(GalleryState.ListType.General).isEmpty()) {
                galleryFragment.searchFromState("", true, false, true);
            }
            else {
                // Re-run the last search (default query).
                galleryFragment.searchFromState("", true, false, true);
                invalidateOptionsMenu();
            }
            return;
        }
        // Example: a press at 0 s shows the toast and a press at 3 s exits. If the second press
        // came at 7 s instead, 7000 ms exceeds 5000, so the toast would show again.
        if (System.currentTimeMillis() - lastBackPress > 5 * 1000) {
            lastBackPress = System.currentTimeMillis();
            Toast.makeText(this, R.string.press_again_to_close, Toast.LENGTH_SHORT).show();
            return;
        }
        else {
            // Clear the cache in the background if the option is set by the user.
            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
                    getString(R.string.preference_clear_cache_on_app_exit),
                    AppConfig.FeatureFlags.clearCacheOnExitDefault)) {
                // The thread holds the application context rather than this activity, so it can
                // keep running after the close below.
                final Context appContext = getApplication();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        SettingsFragment.clearCache(appContext);
                    }
                }).start();
            }
            // The close does not wait for the cache-clearing thread; the two run at the same time.
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Initialize AdMob.
        MobileAds.initialize(getApplicationContext(), "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");

        // Initialize Facebook.
        FacebookSdk.sdkInitialize(getApplicationContext(), new FacebookSdk.InitializeCallback() {
            @Override
            public void onInitialized() {

            }
        });

        // The layout must provide fragment_container, which receives the gallery fragment.
        setContentView(R.layout.activity_photo_view);

        galleryFragment = (GalleryFragment)getSupportFragmentManager().findFragmentByTag(GalleryFragment.getTagName());
        // After a configuration change the fragment manager restores the fragment itself, so a new
        // one is added only on a fresh start when none exists under the tag.
        if (savedInstanceState == null && galleryFragment == null)
        {
            // Adding new fragment.
            FragmentTransaction trans = getSupportFragmentManager().beginTransaction();

            galleryFragment = GalleryFragment.newInstance();
            trans.replace(R.id.fragment_container, galleryFragment, GalleryFragment.getTagName());
            trans.commit();
        }
        else {
            // Getting from fragment manager.
            galleryFragment = (GalleryFragment) getSupportFragmentManager().findFragmentByTag(GalleryFragment.getTagName());
        }

        // Feedback.
        FeedbackBuilder builder = new FeedbackBuilder(this).setThreshold(3.0f).setLimit(7).setListener(new FeedbackBuilder.Listener() {
            // Builds the body as HTML with <br/> separators: first an OS and device summary, then
            // one line per Build field, the last without a trailing break.
            @Override
            public void onSend(String msg) {
                // Append device information to the feedback message.
                {
                    msg += "<br/><br/>Debug-infos:<br/>";
                    msg += "OS Version: " + System.getProperty("os.version") + "(" + android.os.Build.VERSION.INCREMENTAL + ")<br/>";
                    msg += "OS API Level: " + android.os.Build.VERSION.RELEASE + "(" + android.os.Build.VERSION.SDK_INT + ")<br/>";
                    msg += "Device: " + android.os.Build.DEVICE + "<br/>";
                    msg += "Model (and Product): " + android.os.Build.MODEL + " (" + android.os.Build.PRODUCT + ")<br/>";
                    msg += "<br/>";

                    // Append all fields.
                    {
                        msg += "BOARD:" + android.os.Build.BOARD + "<br/>";
                        msg += "BOOTLOADER:" + android.os.Build.BOOTLOADER + "<br/>";
                        msg += "BRAND:" + android.os.Build.BRAND + "<br/>";
                        msg += "CPU_ABI:" + android.os.Build.CPU_ABI + "<br/>";
                        msg += "CPU_ABI2:" + android.os.Build.CPU_ABI2 + "<br/>";
                        msg += "DEVICE:" + android.os.Build.DEVICE + "<br/>";
                        msg += "DISPLAY:" + android.os.Build.DISPLAY + "<br/>";
                        msg += "FINGERPRINT:" + android.os.Build.FINGERPRINT + "<br/>";
                        msg += "HARDWARE:" + android.os.Build.HARDWARE + "<br/>";
                        msg += "HOST:" + android.os.Build.HOST + "<br/>";
                        msg += "ID:" + android.os.Build.ID + "<br/>";
                        msg += "MANUFACTURER:" + android.os.Build.MANUFACTURER + "<br/>";
                        msg += "MODEL:" + android.os.Build.MODEL + "<br/>";
                        msg += "PRODUCT:" + android.os.Build.PRODUCT + "<br/>";
                        msg += "RADIO:" + android.os.Build.RADIO + "<br/>";
                        msg += "TAGS:" + android.os.Build.TAGS + "<br/>";
                        msg += "TIME:" + android.os.Build.TIME + "<br/>";
                        msg += "TYPE:" + android.os.Build.TYPE + "<br/>";
                        msg += "UNKNOWN:" + android.os.Build.UNKNOWN + "<br/>";
                        msg += "USER:" + android.os.Build.USER + "<br/>";
                        msg += "VERSION.CODENAME:" + android.os.Build.VERSION.CODENAME + "<br/>";
                        msg += "VERSION.INCREMENTAL:" + android.os.Build.VERSION.INCREMENTAL + "<br/>";
                        msg += "VERSION.RELEASE:" + android.os.Build.VERSION.RELEASE + "<br/>";
                        msg += "VERSION.SDK:" + android.os.Build.VERSION.SDK + "<br/>";
                        msg += "VERSION.SDK_INT:" + android.os.Build.VERSION.SDK_INT;
                    }
                }

                // The extended body is mailed through MailHelper with a fixed subject.
                MailHelper.send(GalleryActivity.this, "FreePics feedback", msg);
            }
        });

        // build().show() is called on every onCreate, including recreations after rotation.
        builder.build().show();
    }
}
