/*
 * Builds SettingsActivity under Robolectric from an Intent carrying historyEntriesExists, finds
 * its SettingsFragment in R.id.fragment_container, and clicks preferences by string resource id or
 * literal key. After each click it drains the main looper, so dialogs and preference writes land
 * before the asserts. The first group of tests checks each job of the screen end to end through
 * the code that reads the result: AppConfig, PrefsHelper, the activity result and the activities
 * it starts. The second group checks the picker's bounds and the key switch's rules. Every test
 * must call open() before pref() or click(), since both use the fragment that open() sets.
 */
package biz.lanverel.openimagegallery;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.NumberPicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static biz.lanverel.openimagegallery.TestHosts.*;

/**
 * The settings screen as the gallery starts it (SettingsActivity with SettingsFragment), the
 * readers of its preferences, and the licence pages it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    Context ctx;
    SharedPreferences prefs;
    /**
     * activity and fragment stay null until open() runs; a new instance of this class is made per
     * test, so nothing carries over between tests.
     */
    SettingsActivity activity;
    SettingsFragment fragment;

    @Before
    public void setUp() {
        ctx = context();
        // The default SharedPreferences is where the screen stores its values, so the asserts read
        // this store directly rather than asking the preference objects.
        prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    void open(boolean historyEntriesExists) {
        // historyEntriesExists goes in as an Intent extra and is true only in the search-history
        // test, where an entry was added first; setup() takes the activity through create, start
        // and resume, so the fragment is attached before findFragmentById runs.
        Intent intent = new Intent(ctx, SettingsActivity.class).putExtra("historyEntriesExists", historyEntriesExists);
        activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        fragment = (SettingsFragment) activity.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    Preference pref(Object key) {
        // An Integer key is taken as a string resource id and resolved through the context;
        // anything else must be a String key. A key that is not on screen gives null, which the
        // presence asserts rely on.
        return fragment.findPreference(key instanceof Integer ? ctx.getString((Integer) key) : (String) key);
    }

    void click(Object key) {
        pref(key).performClick(fragment.getPreferenceScreen());
        // Clicks post work such as dialogs and listener calls to the main looper; idling it runs
        // that work so the next assert sees its effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Writes 64 zero bytes, creating missing parent folders first. The cache test depends on that
     * size: two such files in the cache dir add up to the 128 its summary must show.
     */
    static void write(File file) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void everyKeyTheCodeReadsIsOnScreenWithItsReadersDefault() {
        // LinkedHashMap keeps insertion order, so a failure names the first mismatching key in
        // listed order. The AppConfig entries are the readers' own defaults, so after open the
        // stored value must equal what the code assumes when nothing is stored.
        Map<Integer, Object> defaults = new LinkedHashMap<>();
        defaults.put(R.string.preference_use_high_quality_thumbs, AppConfig.FeatureFlags.highQualityThumbsDefault);
        defaults.put(R.string.preference_use_largest_in_image_view, AppConfig.FeatureFlags.useLargestImageDefault);
        defaults.put(R.string.preference_show_distinct_color_image_borders, AppConfig.FeatureFlags.distinctColorBordersDefault);
        defaults.put(R.string.preference_enable_beta_unsplash, AppConfig.FeatureFlags.betaUnsplashDefault);
        defaults.put(R.string.preference_clear_cache_on_app_exit, AppConfig.FeatureFlags.clearCacheOnExitDefault);
        defaults.put(R.string.preference_export_include_thumb, false);
        defaults.put(R.string.preference_export_include_image, true);
        defaults.put(R.string.preference_export_include_large_image, false);
        defaults.put(R.string.preference_export_include_svg_image, false);
        defaults.put(R.string.preference_use_custom_pixabay_api_key, false);
        defaults.put(R.string.preference_pixabay_custom_api_key, "");
        open(false);

        for (Map.Entry<Integer, Object> e : defaults.entrySet()) {
            String key = ctx.getString(e.getKey());
            assertTrue(key, pref(e.getKey()) != null);
            // getAll() returns boxed values, so a Boolean default only matches a stored Boolean,
            // and the empty Pixabay key must be stored as an empty String, since an absent key
            // would give null.
            assertEquals(key, e.getValue(), prefs.getAll().get(key));
        }
        // the picker stores only a changed value; unset reads as the gallery's 0 (auto)
        assertEquals(0, prefs.getInt(ctx.getString(R.string.preference_number_of_columns), 0));
        // These keys are only checked for presence: number_of_columns resolves as a resource id,
        // and the other four as literal keys whose values the loop above does not check.
        for (Object key : new Object[]{R.string.preference_number_of_columns, "save_search_history", "show_suggestions", "clear_search_history", "clear_cache_now"})
            assertTrue(key.toString(), pref(key) != null);
    }

    @Test
    public void numberOfColumnsIsPickedInADialogBetweenAutoAndMax() {
        open(false);
        // The click shows the dialog owned by NumberPickerDialogPreference, which getDialog() then
        // hands back.
        click(R.string.preference_number_of_columns);
        Dialog dialog = ((NumberPickerDialogPreference) pref(R.string.preference_number_of_columns)).getDialog();
        NumberPicker picker = dialog.findViewById(R.id.number_picker);
        assertEquals(0, picker.getMinValue());
        assertEquals(8, picker.getMaxValue());
        // Index 0 of the displayed values labels the minimum value 0, so 0 shows as auto.
        assertEquals("auto", picker.getDisplayedValues()[0]);

        // The value is only read back after the positive button is clicked and the looper idled,
        // with 0 as the default for an absent key.
        picker.setValue(5);
        ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, prefs.getInt(ctx.getString(R.string.preference_number_of_columns), 0));
    }

    @Test
    public void customPixabayKeyIsTypedAndReachesTheApiSettings() {
        open(false);
        // With no key stored, checking the switch opens the key editor at once; the last test
        // covers the case with a key already stored.
        click(R.string.preference_use_custom_pixabay_api_key);
        EditTextPreference key = (EditTextPreference) pref(R.string.preference_pixabay_custom_api_key);
        assertTrue(key.getDialog().isShowing());

        key.getEditText().setText("mykey");
        ((AlertDialog) key.getDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Once the key is confirmed, AppConfig hands out the typed key, and with it Pixabay counts
        // as available.
        assertEquals("mykey", AppConfig.ApiSettings.getPixabayApiKey(ctx));
        assertTrue(AppConfig.ApiSettings.isApiAvailable(ctx, AppConfig.ApiType.Pixabay));
    }

    @Test
    public void searchHistorySettingsWriteWhereTheirReadersLookAndClearingTellsTheGallery() {
        // The entry is added before open and the extra is true, so clearing has an entry to remove
        // and the screen is told that history exists.
        PrefsHelper.addSearchHistory(ctx, "apple", 1);
        open(true);
        click("save_search_history");
        click("show_suggestions");
        // One click each leaves both settings off, so both start on. The asserts go through
        // PrefsHelper, which proves these keys are the ones it reads.
        assertFalse(PrefsHelper.isSaveSearchHistory(ctx));
        assertFalse(PrefsHelper.isShowSuggestions(ctx));

        click("clear_search_history");
        assertTrue(PrefsHelper.getSearchHistory(ctx).isEmpty());
        // After clearing, the button disables itself. The result carries resultClearHistory with
        // RESULT_OK, so the gallery that opened settings learns of the clearing.
        assertFalse(pref("clear_search_history").isEnabled());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("resultClearHistory", false));
    }

    @Test
    public void clearCacheNowEmptiesTheImageCachesButKeepsFavorites() throws IOException {
        // Two files go in the cache dir, an image copy and a Picasso response, and one favourite
        // goes in the files dir, each 64 bytes.
        File copy = new File(ctx.getCacheDir(), "img_cache/wallpaper_1.jpg");
        File response = new File(ctx.getCacheDir(), "picasso_responses/0123abcd.1");
        File favorite = new File(ctx.getFilesDir(), "favorites/pixabay_1_image.png");
        for (File f : new File[]{copy, response, favorite}) write(f);
        open(false);
        // 128 = 2 × 64: only the two cache-dir files count toward the summary; the favourite under
        // getFilesDir() does not.
        assertTrue(pref("clear_cache_now").getSummary().toString().contains("128"));

        click("clear_cache_now");
        assertFalse(copy.exists());
        assertFalse(response.exists());
        assertTrue(favorite.exists());
        // The cache may still hold the picasso_responses journal. Subtracting its length, which
        // File.length() gives as 0 when the file is absent, requires every other cached byte to be
        // gone.
        assertEquals(0, PrefsHelper.getCacheSize(ctx) - new File(ctx.getCacheDir(), "picasso_responses/journal").length());
    }

    @Test
    public void licencePagesOpenFromSettingsWithTheirTitles() {
        open(false);
        String[][] pages = {{"Licences", "licences"}, {"Terms of use", "eula"}, {"Privacy policy", "privacy"}};
        for (String[] page : pages) {
            click(page[1]);
            // The click only records the Intent; building TextWebViewActivity from it is what runs
            // the page load checked below.
            Intent started = shadowOf(activity).getNextStartedActivity();
            TextWebViewActivity web = Robolectric.buildActivity(TextWebViewActivity.class, started).setup().get();
            assertEquals(page[0], web.getTitle().toString());
            assertEquals("file:///android_asset/" + page[1] + ".html",
                    shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
        }
    }

    @Test
    public void upReturnsToTheGallery() {
        open(false);
        // A RoboMenuItem with android.R.id.home plays the up arrow; handling it must finish the
        // settings activity.
        MenuItem home = new RoboMenuItem(android.R.id.home);
        activity.onOptionsItemSelected(home);
        assertTrue(activity.isFinishing());
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void numberPickerClampsToItsBounds() {
        open(false);
        // setValue is called on the preference directly, without the dialog.
        NumberPickerDialogPreference columns = (NumberPickerDialogPreference) pref(R.string.preference_number_of_columns);
        columns.setValue(250);
        // 250 is above the maximum and is stored as 8. Using -1 as the read default tells a stored
        // 0 apart from an absent key.
        assertEquals(8, prefs.getInt(ctx.getString(R.string.preference_number_of_columns), -1));
        columns.setValue(-3);
        // -3 is below the minimum and is stored as 0.
        assertEquals(0, prefs.getInt(ctx.getString(R.string.preference_number_of_columns), -1));
        // Raising the minimum to 2 moves the current value 0 up to 2, while the maximum stays 8.
        columns.setMinValue(2);
        assertEquals(2, columns.getValue());
        assertArrayEquals(new int[]{2, 8}, new int[]{columns.getMinValue(), columns.getMaxValue()});
    }

    @Test
    public void keySwitchOpensTheEditorOnlyWhileNoKeyIsStored() {
        // commit() writes synchronously before the screen opens, so the switch starts with a key
        // already stored.
        prefs.edit().putString(ctx.getString(R.string.preference_pixabay_custom_api_key), "stored").commit();
        open(false);
        click(R.string.preference_use_custom_pixabay_api_key);
        // The first click turns the switch on but opens no editor: getDialog() is null because no
        // dialog was shown, and the stored key is used as it is.
        assertNull(((EditTextPreference) pref(R.string.preference_pixabay_custom_api_key)).getDialog());
        assertEquals("stored", AppConfig.ApiSettings.getPixabayApiKey(ctx));

        click(R.string.preference_use_custom_pixabay_api_key);
        // Switching off makes the reader return an empty key, and the checkbox shows unchecked.
        assertEquals("", AppConfig.ApiSettings.getPixabayApiKey(ctx));
        assertFalse(((CheckBoxPreference) pref(R.string.preference_use_custom_pixabay_api_key)).isChecked());
    }
}
