/*
 * Shows the first-start info screen. Its three page buttons each open TextWebViewActivity with an
 * asset Uri as the intent data. Continue stores the check box state under DONT_SHOW_AGAIN_KEY in
 * the default shared preferences, starts the gallery through OpenImageGallery and closes this
 * screen.
 */
package biz.lanverel.freepics2;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.AppCompatActivity;

import biz.lanverel.openimagegallery.OpenImageGallery;
import biz.lanverel.openimagegallery.TextWebViewActivity;

/**
 * First-start screen: what the app is, links to the licence, terms and privacy pages, and a
 * "don't show again" box. Continue opens the gallery (MainActivity has already finished).
 */
public class InfoActivity extends AppCompatActivity {

    /**
     * The key is the class name plus a suffix, so renaming or moving this class changes the key;
     * StartTest reads the full literal, and a choice stored under the old key would no longer be
     * found.
     */
    public static final String DONT_SHOW_AGAIN_KEY = InfoActivity.class.getName() + ".dont_show_again_info";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        setTitle(R.string.info_title);

        bindPage(R.id.info_licences, "asset:///licences.html/licences");
        bindPage(R.id.info_eula, "asset:///eula.html/eula");
        bindPage(R.id.info_privacy, "asset:///privacy.html/privacy");

        final CheckBox dontShowAgain = findViewById(R.id.info_dont_show_again);
        findViewById(R.id.info_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // apply() updates the in-memory preferences at once and writes to disk in the
                // background, so the next start already sees the new value.
                PreferenceManager.getDefaultSharedPreferences(InfoActivity.this).edit()
                        .putBoolean(DONT_SHOW_AGAIN_KEY, dontShowAgain.isChecked()).apply();
                OpenImageGallery.with(InfoActivity.this).withDebugConfig(false).start();
                // Finishing keeps Back from returning to this screen; StartTest checks isFinishing
                // after Continue.
                finish();
            }
        });
    }

    /**
     * Each page button opens a new viewer; the page string is parsed as a Uri only when the button
     * is tapped.
     */
    private void bindPage(int buttonId, final String page) {
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(InfoActivity.this, TextWebViewActivity.class).setData(Uri.parse(page)));
            }
        });
    }
}
