/*
 * Builds the settings screen from R.xml.preferences and wires its listeners in onCreate. The
 * history and suggestion check boxes take their state from PrefsHelper and write changes back
 * through it. Clear history records the clearing in the activity result, and the cache entry shows
 * the cache size, clears the caches and shows the new size. clearCache and deleteRecursive are
 * static and use only the given Context and files, so code outside the fragment can call them.
 */
package biz.lanverel.openimagegallery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.widget.Toast;

import java.io.File;

/**
 * The settings screen (platform fragment, added by SettingsActivity). Most preferences persist in
 * the default shared preferences, where their readers look; search history and suggestions live
 * in PrefsHelper's own file and are written through it.
 */
public class SettingsFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        final Context context = getActivity();

        // The cast needs the XML entry for this key to be a NumberPickerDialogPreference.
        NumberPickerDialogPreference columns = (NumberPickerDialogPreference) findPreference(getString(R.string.preference_number_of_columns));
        // The picker shows the auto label instead of the number 0.
        columns.putDisplayValue(0, getString(R.string.settings_columns_auto));

        // Turning the custom key on while no key is stored opens the key editor.
        final EditTextPreferenceEx customKey = (EditTextPreferenceEx) findPreference(getString(R.string.preference_pixabay_custom_api_key));
        // The listener runs before the new value is stored, so it checks newValue, not the stored
        // value; returning true lets the change be saved.
        findPreference(getString(R.string.preference_use_custom_pixabay_api_key)).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The key editor opens only when the box is being turned on and the stored key
                // text is null or empty.
                if ((Boolean) newValue && TextUtils.isEmpty(customKey.getText())) {
                    customKey.openDialog();
                }
                return true;
            }
        });

        // The check box is set from PrefsHelper each time the screen is created, so it shows
        // PrefsHelper's value and not the one in the default preferences.
        CheckBoxPreference saveHistory = (CheckBoxPreference) findPreference("save_search_history");
        saveHistory.setChecked(PrefsHelper.isSaveSearchHistory(context));
        saveHistory.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The change goes to PrefsHelper's file, where the readers of this setting look.
                PrefsHelper.setSaveSearchHistory(preference.getContext(), (Boolean) newValue);
                return true;
            }
        });

        CheckBoxPreference showSuggestions = (CheckBoxPreference) findPreference("show_suggestions");
        showSuggestions.setChecked(PrefsHelper.isShowSuggestions(context));
        showSuggestions.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                PrefsHelper.setShowSuggestions(preference.getContext(), (Boolean) newValue);
                return true;
            }
        });

        // Clearing the history also tells the gallery (request 3009) to drop its back/forward list.
        Preference clearHistory = findPreference("clear_search_history");
        // The entry is enabled only when the opener passed historyEntriesExists as true; with no
        // arguments it stays disabled.
        clearHistory.setEnabled(getArguments() != null && getArguments().getBoolean("historyEntriesExists", false));
        clearHistory.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                PrefsHelper.clearSearchHistory(preference.getContext());
                // The result intent carries resultClearHistory as true for the activity that
                // opened the settings.
                getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra("resultClearHistory", true));
                // Disabled after clearing because there is nothing left to clear while this screen
                // is open.
                preference.setEnabled(false);
                Toast.makeText(preference.getContext(), R.string.settings_history_cleared, Toast.LENGTH_SHORT).show();
                return true;
            }
        });

        final Preference clearCacheNow = findPreference("clear_cache_now");
        // The summary shows the size when the screen is created and is refreshed after each
        // clearing.
        showCacheSize(clearCacheNow);
        clearCacheNow.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                clearCache(preference.getContext());
                showCacheSize(preference);
                return true;
            }
        });
    }

    /**
     * PrefsHelper.getCacheSize gives a byte count, which Formatter turns into a short size string
     * for the user's locale.
     */
    private static void showCacheSize(Preference preference) {
        Context context = preference.getContext();
        preference.setSummary(context.getString(R.string.settings_cache_size,
                Formatter.formatShortFileSize(context, PrefsHelper.getCacheSize(context))));
    }

    /**
     * Empties the image caches PrefsHelper.getCacheSize measures: the loader's HTTP cache
     * (cacheDir/picasso_responses) and the share/wallpaper copies (cacheDir/img_cache). Favorites
     * and other files under filesDir stay. Runs on any thread.
     */
    public static void clearCache(Context context) {
        // The loader's own cache is cleared through ImageLoader before the files on disk are
        // deleted.
        ImageLoader.getInstance(context).clearCache();
        File[] responses = new File(context.getCacheDir(), "picasso_responses").listFiles();
        if (responses != null) {
            for (File file : responses) {
                // the open HTTP cache keeps its journal; only entry files go
                if (!file.getName().startsWith("journal")) {
                    deleteRecursive(file);
                }
            }
        }
        File[] copies = new File(context.getCacheDir(), "img_cache").listFiles();
        if (copies != null) {
            for (File file : copies) {
                deleteRecursive(file);
            }
        }
    }

    /**
     * Children go before their directory, because File.delete does not remove a directory that
     * still has entries. For a plain file, listFiles returns null, which ends the recursion. A
     * failed delete is ignored.
     */
    private static void deleteRecursive(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        file.delete();
    }
}
