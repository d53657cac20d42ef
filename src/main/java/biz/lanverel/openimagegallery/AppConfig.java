/*
 * Holds app-wide settings as mutable static fields: service hosts, default feature flags, tag and
 * grid limits, and the ApiType enum that names each image source. ApiSettings reads the default
 * shared preferences to decide whether a source has a usable key. Other classes write ApiType ids
 * into parcels and read them back through fromId. Nothing here is synchronized, so any caller can
 * reassign these globals at any time.
 */
package biz.lanverel.openimagegallery;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.security.InvalidParameterException;

public class AppConfig
{
    /**
     * Hosts the app talks to. Each defaults to the real service; a run on one machine points them
     * at a local replacement.
     */
    public static String pixabayApiUrl = "https://pixabay.com/";
    public static String openClipartApiUrl = "https://openclipart.org/";
    public static String unsplashApiUrl = "https://api.unsplash.com/";
    public static String cacheServerUrl = "http://cache.example";
    public static String imageCacheHost = "images-cache.example";
    public static String imageServerHost = "imageserver.example";

    /**
     * High-level settings
     */
    public static class FeatureFlags
    {
        /**
         * None of these flags is assigned here, so each starts as false until other code sets it.
         */
        public static boolean highQualityThumbsDefault;
        public static boolean clearCacheOnExitDefault;
        public static boolean useLargestImageDefault;

        public static boolean distinctColorBordersDefault;

        public static boolean betaUnsplashDefault;
    }

    /**
     * API keys, if available
     */
    public static class ApiSettings
    {
        public static String pixabayPrefKey = "PixabayEnabled";
        public static String openClipartPrefKey = "OpenClipartEnabled";
        public static String unsplashPrefKey = "UnsplashEnabled";

        /**
         * Only ApiType.Pixabay can report true, and only when getPixabayApiKey returns a non-empty
         * key; every other type returns false.
         */
        public static boolean isApiAvailable(Context context, ApiType api)
        {
            if(api == ApiType.Pixabay)
                return !TextUtils.isEmpty(getPixabayApiKey(context));

            if(api == ApiType.OpenClipart)
                return false;

            return false;
        }

        /**
         * Returns the custom key from the default shared preferences only when the use-custom-key
         * switch is on; otherwise, or when no key was ever saved, the result is the empty string.
         */
        public static String getPixabayApiKey(Context context)
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            if(prefs.getBoolean(context.getString(R.string.preference_use_custom_pixabay_api_key), false))
                return prefs.getString(context.getString(R.string.preference_pixabay_custom_api_key), "");
            return "";
        }

        public static String getOpenClipartApiKey(Context context)
        {
            return "";
        }

        /**
         * Paging snapshot for one query: query and pageIndex are fixed at construction, while
         * totalHits and totalPages have setters so they can be filled in later.
         */
        static class ApiPageState
        {
            public ApiPageState(String query, int pageIndex, int totalPages, int totalHits)
            {
                this.query = query;
                this.pageIndex = pageIndex;
                this.totalPages = totalPages;
                this.totalHits = totalHits;
            }

            public String getQuery()
            {
                return query;
            }

            public void setTotalHits(int totalHits)
            {
                this.totalHits = totalHits;
            }

            public int getTotalHits()
            {
                return totalHits;
            }

            public void setTotalPages(int totalPages)
            {
                this.totalPages = totalPages;
            }

            public int getPageIndex()
            {
                return pageIndex;
            }

            public int getTotalPages()
            {
                return totalPages;
            }

            private String query;
            private int pageIndex;
            private int totalPages;
            private int totalHits;
        }
    }

    /**
     * Longest tag, in characters, that the tag views show.
     */
    public static int maxTagLength = 21;

    public static int tagLimit = 15;

    public static String defaultPicassoRequestResults = "picasso_request_results.xml";

    public static boolean DebugEnabled = false;

    public static boolean CacheEnabled = false;

    /**
     * Default grid column count, set by GalleryState.reset.
     */
    public static int ColumnCount = 4;

    public static long RequestTimeout = 10;

    /**
     * Parties involved
     */
    public enum ApiType
    {
        /**
         * The numeric ids are written into GalleryState parcels and mapped back through fromId, so
         * each must stay unique and unchanged. The three booleans after the color are searchable,
         * downloadable and localOnly, in constructor order.
         */
        Pixabay(0, "pixabay", R.color.brand_pixabay, true, true, false),
        OpenClipart(1, "openclipart", R.color.brand_openclipart, false, false, true),
        Unsplash(2, "unsplash", R.color.brand_unsplash, true, false, false);

        ApiType(int id, String apiName, int colorResId, boolean searchable, boolean downloadable, boolean localOnly)
        {
            this.id = id;
            this.apiName = apiName;
            this.colorResId = colorResId;
            this.searchable = searchable;
            this.downloadable = downloadable;
            this.localOnly = localOnly;
        }

        /**
         * Linear search over the constants. An id with no match, such as 3, throws
         * InvalidParameterException instead of returning null, so a bad id inside a parcel aborts
         * the whole restore.
         */
        static ApiType fromId(int id)
        {
            for (ApiType api : ApiType.values())
                if(api.getId() == id)
                    return api;

            throw new InvalidParameterException("ApiType.fromId unk for id = " + id);
        }

        public int getId()
        {
            return id;
        }

        public String getApiName()
        {
            return apiName;
        }

        public boolean isSearchable() {
            return searchable;
        }

        public boolean isDownloadable() {
            return downloadable;
        }

        public boolean isLocalOnly() {
            return localOnly;
        }

        public int getColorResId() {
            return colorResId;
        }

        private int id;
        private int colorResId;
        private String apiName;
        private boolean searchable;
        private boolean downloadable;
        private boolean localOnly;
    }
}
