/*
 * Launcher activity with no screen of its own: it opens InfoActivity until the don't-show-again
 * preference is true, then starts the gallery, and finishes itself either way.
 */
package biz.lanverel.freepics2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import biz.lanverel.openimagegallery.OpenImageGallery;

public class MainActivity extends Activity {

    // Fake main activity.

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("biz.lanverel.freepics2.InfoActivity.dont_show_again_info", false))
            startActivity(new Intent(this, InfoActivity.class));
        else
            OpenImageGallery.with(this).withDebugConfig(false).start();

        finish();
    }
}
