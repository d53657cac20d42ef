/*
 * Keeps app settings and request bookkeeping in one private SharedPreferences file, mostly as one
 * getter and setter per key. Search history and recent result timestamps are each stored as a
 * single string of ApiPageState records. loadEntries parses that string and saveEntries writes it
 * back, and the callers reuse the record's numeric fields for timestamps and counters. Stored
 * rate-limit values (limit, remaining, reset, timestamp) feed the wait-time and request-allowed
 * checks. The stored overload delay range and the recent-result history combine in getRequestDelay
 * into a pause in milliseconds. Separate helpers add up the sizes of the cache and files
 * directories.
 */
package biz.lanverel.openimagegallery;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import biz.lanverel.openimagegallery.util.StreamUtils;

public class PrefsHelper {
    public static final String TAG = "n";
    /**
     * Seeded from the clock at class load and shared by every randomBetween call.
     */
    private static Random m_Rand = new Random(System.currentTimeMillis());

    public static int randomBetween(int min, int max) {
        // Both bounds are inclusive: min 200 and max 400 give nextInt(201) + 200, which is 200 to
        // 400. max must not be below min, or nextInt gets a non-positive bound and throws.
        return m_Rand.nextInt((max - min) + 1) + min;
    }

    public static long getDirectorySize(Context c, File directory) {
        long size = 0;
        // listFiles returns null when the path does not exist, is not a directory, or cannot be
        // read, so such a path adds 0.
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    // Recurses into subdirectories so the total covers the whole tree.
                    size += getDirectorySize(c, file);
                } else {
                    size += file.length();
                }
            }
        }
        return size;
    }

    // Entries are stored as "query:pageIndex:totalPages:totalHits" separated by ';'
    static List<AppConfig.ApiSettings.ApiPageState> loadEntries(Context context, String prefsKey){
        SharedPreferences prefs = context.getSharedPreferences("OPENIMAGEGALLERY_SHARED_PREFS", Context.MODE_PRIVATE);
        String data = prefs.getString(prefsKey, "");
        // For an unset key the stored value is "", which splits into one empty entry and hits the
        // break below, giving an empty list.
        String[] entries = data.split(";");
        List<AppConfig.ApiSettings.ApiPageState> list = new ArrayList<>();
        for (String item : entries) {
            if (TextUtils.isEmpty(item)) break;
            String[] splits = item.split(":");
            // Entries without exactly four fields are skipped; non-numeric fields make parseInt
            // throw NumberFormatException.
            if (splits.length != 4) continue;
            String qry = StreamUtils.urlDecode(splits[0]);
            list.add(new AppConfig.ApiSettings.ApiPageState(qry, Integer.parseInt(splits[1]), Integer.parseInt(splits[2]), Integer.parseInt(splits[3])));
        }
        return list;
    }

    public static void setPixabayLimit(Context context, int value) {
        SharedPreferences pref = context.getSharedPreferences("OPENIMAGEGALLERY_SHARED_PREFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("PixabayXLimit", value);
        editor.apply();
    }

    public synchronized static void setServerOverloadDelay(Context context, int min, int max) {
        SharedPreferences pref = context.getSharedPreferences("OPENIMAGEGALLERY_SHARED_PREFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("ServerOverloadDelayMin", min);
        editor.putInt("ServerOverloadDelayMax", max);
        editor.apply();
    }

    public static void addResultTimestamp(Context context, String query, int page){
        List<AppConfig.ApiSettings.ApiPageState> history = PrefsHelper.loadEntries(context, "ResultsTimeStampList");
        // Drops the oldest entry before appending, so at most 30 entries are kept.
        if (history.size() >= 30) history.remove(0);
        // Here pageIndex holds the page number, totalPages the current Unix time in seconds, and
        // totalHits a constant 1; getRequestDelay reads these fields that way.
        AppConfig.ApiSettings.ApiPageState item = new AppConfig.ApiSettings.ApiPageState(query, page, (int) (System.currentTimeMillis() / 1000L), 1);
        history.add(item);
        saveEntries(context, "ResultsTimeStampList", history);
    }

    static void saveEntries(Context context, String prefkey, List<AppConfig.ApiSettings.ApiPageState> list){
        StringBuilder sb = new StringBuilder();
        for(AppConfig.ApiSettings.ApiPageState item : list){
            if (sb.length() != 0) sb.append(';');
            // The query goes through StreamUtils.urlEncode here and loadEntries reverses it with
            // urlDecode, so the ':' and ';' separators stay unambiguous.
            sb.append(StreamUtils.urlEncode(item.getQuery())).append(':');
            sb.append(item.getPageIndex()).append(':').append(item.getTotalPages()).append(':').append(item.getTotalHits());
        }
        context.getSharedPreferences("OPENIMAGEGALLERY_SHARED_PREFS",
                Context.MODE_PRIVATE).edit().putString(prefkey, sb.toString()).apply();
    }

    public static void setPixabayEnabled(Context context, boolean isEnabled) {
        SharedPreferences pref = context.getSharedPreferences("OPENIMAGEGALLERY_SHARED_PREFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(AppConfig.ApiSettings.pixabayPrefKey, isEnabled);
        editor.apply();
    }

    public static boolean isPixabayEnabled(Context context) {
        SharedPreferences pref = context.getSharedPreferences("OPENIMAGEGALLERY_SHARED_PREFS", Context.MODE_PRIVATE);
        return pref.getBoolean(AppConfig.ApiSettings.pixabayPrefKey, true);
    }

    public static void setUnsplashLimit(Context context, int value) {
        SharedPreferences pref = context.getSharedPreferences("OPENIMAGEGALLERY_SHARED_PREFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("UnsplashXLimit", value);
        editor.apply();
    }

    public static void removeSearchHistory(Context context, String query) {
        List<AppConfig.ApiSettings.ApiPageState> list = PrefsHelper.loadEntries(context, "SearchHistory");
        List<AppConfig.ApiSettings.ApiPageState> result = new ArrayList<>();
        for(AppConfig.ApiSettings.ApiPageState item : list){
            // The match is exact and case-sensitive, and only the first matching entry is removed.
            if (item.getQuery().equals(query)){
                list.remove(item);
                // The break stops the enhanced for loop right after the list was modified, before
                // its iterator moves on again.
                break;
            }
        }
        saveEntries(context, "SearchHistory", list);
    }

    public static void addSearchHistory(Context context, String query, int timestamp) {
        if (TextUtils.isEmpty(query)) return;

        List<AppConfig.ApiSettings.ApiPageState> list = PrefsHelper.loadEntries(context, "SearchHistory");
        boolean found = false;
        AppConfig.ApiSettings.ApiPageState requestItem = null;
        for(AppConfig.ApiSettings.ApiPageState item : list){
            // Matching ignores case, so "Cats" and "cats" count as the same history entry.
            if (item.getQuery().compareToIgnoreCase(query) == 0) {
                found = true;
                requestItem = item;
                break;
            }
        }
        if (found) {
            // In search history, totalHits counts uses and totalPages holds the last-use time in
            // seconds; pageIndex keeps the timestamp argument from when the entry was first added.
            requestItem.setTotalHits(requestItem.getTotalHits() + 1);
            requestItem.setTotalPages((int) (System.currentTimeMillis() / 1000L));
        } else {
            list.add(new AppConfig.ApiSettings.ApiPageState(query, timestamp, (int) (System.currentTimeMillis() / 1000L), 1));
        }
        Collections.sort(list, new Comparator<AppConfig.ApiSettings.ApiPageState>() {
            @Override
            public int compare(AppConfig.ApiSettings.ApiPageState lhs, AppConfig.ApiSettings.ApiPageState rhs) {
                // Sorts newest last-use first, so the entry dropped below is the least recently
                // used.
                return rhs.getTotalPages() - lhs.getTotalPages();
            }
        });

        // Example: after adding to a 29-entry list the size is 30, the oldest-used entry is
        // removed, and 29 are saved.
        if (list.size() >= 30) list.remove(list.size() - 1);
        saveEntries(context, "SearchHistory", list);
    }

    public static void setOpenClipartEnabled(Context context, boolean isEnabled) {
        SharedPreferences pref = context.getSharedPreferences("OPENIMAGEGALLERY_SHARED_PREFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(AppConfig.ApiSettings.openClipartPrefKey, isEnabled);
        editor.apply();
    }

    public static boolean isOpenClipartEnabled(Context context) {
        SharedPreferences pref = context.getSharedPreferences("OPENIMAGEGALLERY_SHARED_PREFS", Context.MODE_PRIVATE);
        return pref.getBoolean(AppConfig.ApiSettings.openClipartPrefKey, false);
    }

    public static void setPixabayRemaining(Context context, int value) {
        SharedPreferences pref = context.getSharedPreferences("OPENIMAGEGALLERY_SHARED_PREFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("PixabayXRemaining", value);
        editor.apply();
    }

    public static void setUnsplashEnabled(Context context, boolean isEnabled) {
        SharedPreferences pref = context.getSharedPreferences("OPENIMAGEGALLERY_SHARED_PREFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(AppConfig.ApiSettings.unsplashPrefKey, isEnabled);
        editor.apply();
    }

    public static boolean isUnsplashEnabled(Context context) {
        // The beta flag in the default preferences is checked first; when it is off, the
        // per-source setting is ignored and the result is false.
        if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.preference_enable_beta_unsplash), AppConfig.FeatureFlags.betaUnsplashDefault)) return false;
        SharedPreferences pref = context.getSharedPreferences("OPENIMAGEGALLERY_SHARED_PREFS", Context.MODE_PRIVATE);
        return pref.getBoolean(AppConfig.ApiSettings.unsplashPrefKey, true);
    }

    public static int getPixabayLimit(Context context) {
        SharedPreferences pref = context.getSharedPreferences("OPENIMAGEGALLERY_SHARED_PREFS", Context.MODE_PRIVATE);
        return pref.getInt("PixabayXLimit", 0);
    }

    public static void setUnsplashRemaining(Context context, int value) {
        SharedPreferences pref = context.getSharedPreferences("OPENIMAGEGALLERY_SHARED_PREFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("UnsplashXRemaining", value);
        editor.apply();
    }

    public static void setSaveSearchHistory(Context context, boolean isSave) {
        SharedPreferences pref = context.getSharedPreferences("OPENIMAGEGALLERY_SHARED_PREFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("SaveSearchHistory", isSave);
        editor.apply();
    }

    public static int getPixabayRemaining(Context context) {
        SharedPreferences pref = context.getSharedPreferences("OPENIMAGEGALLERY_SHARED_PREFS", Context.MODE_PRIVATE);
        return pref.getInt("PixabayXRemaining", 0);
    }

    public static void setUnsplashReset(Context context, int value) {
        SharedPreferences pref = context.getSharedPreferences("OPENIMAGEGALLERY_SHARED_PREFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("UnsplashXReset", value);
        editor.apply();
    }

    public static void setShowSuggestions(Context context, boolean isShow) {
        SharedPreferences pref = context.getSharedPreferences("OPENIMAGEGALLERY_SHARED_PREFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("ShowSuggestions", isShow);
        editor.apply();
    }

    public static int getUnsplashRemaining(Context context) {
        SharedPreferences pref = context.getSharedPreferences("OPENIMAGEGALLERY_SHARED_PREFS", Context.MODE_PRIVATE);
        return pref.getInt("UnsplashXRemaining", 0);
    }

    public static void setUnsplashTimestamp(Context context, int value) {
        SharedPreferences pref = context.getSharedPreferences("OPENIMAGEGALLERY_SHARED_PREFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("UnsplashXTimestamp", value);
        editor.apply();
    }

    public static int getUnsplashReset(Context context) {
        SharedPreferences pref = context.getSharedPreferences("OPENIMAGEGALLERY_SHARED_PREFS", Context.MODE_PRIVATE);
        return pref.getInt("UnsplashXReset", 0);
    }

    public static void setPixabayReset(Context context, int value) {
        SharedPreferences pref = context.getSharedPreferences("OPENIMAGEGALLERY_SHARED_PREFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("PixabayXReset", value);
        editor.apply();
    }

    public static int getUnsplashTimestamp(Context context) {
        SharedPreferences pref = context.getSharedPreferences("OPENIMAGEGALLERY_SHARED_PREFS", Context.MODE_PRIVATE);
        return pref.getInt("UnsplashXTimestamp", 0);
    }

    public static void setPixabayTimestamp(Context context, int value) {
        SharedPreferences pref = context.getSharedPreferences("OPENIMAGEGALLERY_SHARED_PREFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("PixabayXTimestamp", value);
        editor.apply();
    }

    public static int getPixabayReset(Context context) {
        SharedPreferences pref = context.getSharedPreferences("OPENIMAGEGALLERY_SHARED_PREFS", Context.MODE_PRIVATE);
        return pref.getInt("PixabayXReset", 0);
    }

    public static int getPixabayTimestamp(Context context) {
        SharedPreferences pref = context.getSharedPreferences("OPENIMAGEGALLERY_SHARED_PREFS", Context.MODE_PRIVATE);
        return pref.getInt("PixabayXTimestamp", 0);
    }

    public static String getRateLimitInfo(Context context) {
        String info = "";

        int limit = getPixabayLimit(context);
        int remaining = getPixabayRemaining(context);
        int reset = getPixabayReset(context);
        int resetWaitTime = getPixabayWaitTime(context);

        if (resetWaitTime < 0) {
            return "Pixabay data is too old, make a request to refresh it!";
        }

        // Splits seconds into minutes and seconds, e.g. reset 125 formats as " 2: 5 (125s)"
        // because %2d pads with spaces, not zeros.
        int resetMin = reset / 60; // Minutes
        String sReset = String.format("%2d:%2d (%ds)", resetMin, reset - resetMin * 60, reset);

        resetMin = resetWaitTime / 60; // Minutes
        String sWaitTime = String.format("%2d:%2d (%ds)", resetMin, resetWaitTime - resetMin * 60, resetWaitTime);

        info = String.format("max requests in 30minutes: %d\nremaining in current window: %d\nreset: %s\nresetWaitTime: %s",
                limit, remaining, sReset, sWaitTime);

        return info;
    }

    public static long getCacheSize(Context c) {
        long retval = 0;
        File[] files = new File[2];
        // Adds up the two cache subdirectories; a missing one contributes 0 through
        // getDirectorySize.
        files[0] = new File(c.getCacheDir(), "picasso_responses");
        files[1] = new File(c.getCacheDir(), "img_cache");

        for (File file : files)
        {
            retval += getDirectorySize(c, file);
        }
        return retval;
    }

    public static long getFilesSize(Context c) {
        File file = c.getFilesDir();
        return getDirectorySize(c, file);
    }

    public static int getPixabayWaitTime(Context context) {
        int resetValue = getPixabayReset(context);
        // Seconds left until the stored window resets: timestamp + reset - now. Example: timestamp
        // 1000, reset 600, now 1300 gives 300. Any negative result becomes -1.
        int resetWaitTime = getPixabayTimestamp(context) + resetValue - (int) (System.currentTimeMillis() / 1000L);
        if (resetWaitTime < 0) resetWaitTime = -1;
        return resetWaitTime;
    }

    public static int getUnsplashWaitTime(Context context) {
        int resetValue = getUnsplashReset(context);
        int resetWaitTime = getUnsplashTimestamp(context) + resetValue - (int) (System.currentTimeMillis() / 1000L);
        if (resetWaitTime < 0) resetWaitTime = -1;
        return resetWaitTime;
    }

    public static boolean isPixabayRequestAllowed(Context context) {
        // A request is blocked only when no requests remain and the window has not yet reset. With
        // nothing stored, remaining is 0 but the wait is -1, so requests are allowed.
        return !(getPixabayRemaining(context) == 0 && getPixabayWaitTime(context) > 0);
    }

    public static boolean isUnsplashRequestAllowed(Context context) {
        return !(getUnsplashRemaining(context) == 0 && getUnsplashWaitTime(context) > 0);
    }

    public static boolean canRequest(Context context) {
        return true;
    }

    public static ArrayList<String> getSearchHistory(Context context) {
        List<AppConfig.ApiSettings.ApiPageState> list = PrefsHelper.loadEntries(context, "SearchHistory");
        ArrayList<String> hist = new ArrayList<>();
        for(AppConfig.ApiSettings.ApiPageState item : list){
            hist.add(item.getQuery());
        }
        return hist;
    }

    public static void clearSearchHistory(Context context) {
        saveEntries(context, "SearchHistory", new ArrayList<AppConfig.ApiSettings.ApiPageState>());
    }

    public static int getServerOverloadDelay(Context context) {
        if(AppConfig.DebugEnabled) {
            return 0;
        }
        int delay = 0;
        int array[] = getServerOverloadRange(context);
        // A range with a negative bound, or with min not strictly below max, yields no delay; min
        // may be 0 here.
        if (array[0] < 0 || array[1] < 0 || array[0] >= array[1]) return 0;

        delay = PrefsHelper.randomBetween(array[0], array[1]);
        // The random overload delay is capped at 5 seconds.
        if (delay > 5000) delay = 5000;
        return delay;
    }

    public static int getRequestDelay(Context context) {
        if(AppConfig.DebugEnabled) {
            return 0;
        }
        List<AppConfig.ApiSettings.ApiPageState> history = PrefsHelper.loadEntries(context, "ResultsTimeStampList");
        int now = (int) (System.currentTimeMillis() / 1000L);
        int totalPages = 0, restPages = 0;
        for(AppConfig.ApiSettings.ApiPageState page : history) {
            // Only history entries from the last 30 seconds count; entries for page 0 are counted
            // apart from later pages.
            if (now - page.getTotalPages() >= 30) continue;
            if(page.getPageIndex() == 0) totalPages++;
            else restPages++;
        }

        int delay = 0;
        int array[] = PrefsHelper.getServerOverloadRange(context);
        // Unlike getServerOverloadDelay, this requires both bounds to be strictly positive before
        // a random delay is added.
        if (array[0] > 0 && array[1] > 0 && array[0] < array[1]) {
            delay = PrefsHelper.randomBetween(array[0], array[1]);
            if (delay > 5000) delay = 5000;
        }

        // The tiers are checked in order. Example: 9 recent page-0 requests and no later pages add
        // 5000 ms; 9 page-0 requests with one later page add 1000 ms.
        if (totalPages >= 20 && restPages < 2) {
            return delay + 15000;
        }
        if (totalPages >= 8 && restPages == 0){
            return delay + 5000;
        }
        if (totalPages >= 8 && restPages != 0){
            return delay + 1000;
        }

        totalPages = 0;
        // Reached only with fewer than 8 recent page-0 requests; this pass counts every recent
        // entry regardless of page.
        for(int i = history.size() - 1; i >= 0; i--) {
            AppConfig.ApiSettings.ApiPageState page =  history.get(i);
            if (now - page.getTotalPages() >= 30) continue;
            totalPages += 1;
        }
        // Example: 3 page-0 and 3 later-page requests in the last 30 seconds give 6 entries,
        // adding 6 × 250 = 1500 ms.
        if (totalPages > 4) return delay + totalPages * 250;

        return delay + 0;
    }

    public static synchronized int[] getServerOverloadRange(Context context){
        SharedPreferences pref = context.getSharedPreferences("OPENIMAGEGALLERY_SHARED_PREFS", Context.MODE_PRIVATE);
        // Both bounds default to 0, which the callers treat as no configured range.
        return new int[] {pref.getInt("ServerOverloadDelayMin", 0), pref.getInt("ServerOverloadDelayMax", 0)};
    }

    public static boolean isSaveSearchHistory(Context context) {
        SharedPreferences pref = context.getSharedPreferences("OPENIMAGEGALLERY_SHARED_PREFS", Context.MODE_PRIVATE);
        return pref.getBoolean("SaveSearchHistory", true);
    }

    public static boolean isShowSuggestions(Context context) {
        SharedPreferences pref = context.getSharedPreferences("OPENIMAGEGALLERY_SHARED_PREFS", Context.MODE_PRIVATE);
        return pref.getBoolean("ShowSuggestions", true);
    }
}
