/*
 * Shows an HTML page, such as the licences, EULA or privacy policy, in a WebView under a toolbar
 * with an up button. The page comes from an intent extra holding a full path. Failing that, it
 * comes from the intent's data URI, whose two path segments name an asset file and the page kind
 * that picks the title.
 */
package biz.lanverel.openimagegallery;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.List;

public class TextWebViewActivity extends AppCompatActivity
{
    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_text_web_view);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        setTitle(R.string.licences);

        WebView webView = findViewById(R.id.webview);

        // A non-empty extra is used as is; only when it is empty or absent is the data URI
        // consulted.
        String filePath = getIntent().getStringExtra("TextWebViewActivity.HTML_PATH");
        if(TextUtils.isEmpty(filePath)) {
            Uri uri = getIntent().getData();
            if(uri != null) {
                List<String> pathSegments = uri.getPathSegments();
                // Exactly two segments are required: a path of "/eula.html/eula" loads the asset
                // eula.html under the EULA title. Any other shape leaves filePath as the empty or
                // null extra value.
                if (pathSegments != null && pathSegments.size() == 2) {
                    filePath = "file:///android_asset/" + pathSegments.get(0);
                    String condition = pathSegments.get(1);

                    if(condition.equals("eula")) {
                        setTitle(R.string.licences_eula);
                    }

                    if(condition.equals("privacy")) {
                        setTitle(R.string.privacy_policy);
                    }
                }
            }
        }

        // Asset URLs still load with file access turned off, so pages from the asset folder are
        // unaffected.
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(filePath);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // Home, the toolbar up arrow, closes the activity, and the call still falls through to
        // super.
        switch (id)
        {
            case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}
