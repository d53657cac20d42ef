/*
 * Runs one paged image search against a single API in steps that a caller calls in order. Phase 1
 * works out the page, prepares the retrofit call and looks up the local URL cache. Phase 2 parses
 * a local or remote cached answer. Phase 4 goes to the network only when nothing was parsed,
 * stores the live JSON locally and lets the subclass turn the parsed response into items. The
 * phases pass everything through callCtx. Paging fields and the last error survive parcelling, but
 * the call context and the call do not.
 */
package biz.lanverel.openimagegallery;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import biz.lanverel.openimagegallery.cache.RemoteCache;
import biz.lanverel.openimagegallery.unsplash.UnsplashResponseDeserializer;
import biz.lanverel.openimagegallery.unsplash.model.SearchResponse;
import biz.lanverel.openimagegallery.util.NetworkUtils;
import biz.lanverel.openimagegallery.util.StreamUtils;

import com.crashlytics.android.Crashlytics;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import okhttp3.Response;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Subclasses must assign call inside searchImagesPrepareCall, because phase 1 reads call.request()
 * right after it returns. They also supply the cache age limit and searchImagePostProcess, which
 * fills the result list from a parsed response.
 */
public abstract class ContentSource<ApiResponse> implements Parcelable {
    static final String TAG = "x";

    /**
     * Phase 1 clears this to empty. An empty value means no error, and ImageSearch.getLastErrors
     * skips sources whose value is empty.
     */
    protected String lastErrorMessage = "";
    protected int itemsPerPage;
    /**
     * The page the prepared call asks for. A next-page request sets it to lastLoadedPage + 1, and
     * phase 4 turns 0 or -1 into 1.
     */
    protected int page;
    protected int totalItemCount;
    protected int lastLoadedPage;
    /**
     * Holds the state for one search, shared between the phases. Each source keeps one instance
     * and reuses it, resetting it per search.
     */
    protected CallContext callCtx = new CallContext();

    /**
     * Executed synchronously in phase 4.
     */
    protected retrofit2.Call<ApiResponse> call = null;

    public static class CallContext {
        public String query;
        public int apiKeyId;
        public List<ItemObject> results = new ArrayList<ItemObject>();
        /**
         * Holds the parsed answer, from the cache in phase 2 or from the live body in phase 4. A
         * non-null value makes phase 4 skip the network.
         */
        public Marker response = null;
        /**
         * True when the API may not be called right now. Cached entries are then used whatever
         * their age.
         */
        public boolean fromCache = false;
        public boolean tagSearch;
        public String requestUrlRaw;
        public RequestCache urlCache;
        /**
         * The local cache stream found in phase 1. A null value means there was no local hit,
         * which lets ImageSearch ask the remote cache.
         */
        public InputStream responseStream;
        /**
         * The remote cache answer, which ImageSearch stores between phase 1 and phase 2.
         */
        public RemoteCache.CacheResult cachedEntry;
        /**
         * Holds the JSON of a live 200 response. A non-empty value makes ImageSearch upload it to
         * the remote cache.
         */
        public String cachedJson;
        public boolean parsed = false;

        /**
         * requestUrlRaw is not cleared here; phase 1 sets it again.
         */
        void reset() {
            results.clear();
            response = null;
            query = "";
            apiKeyId = 0;
            fromCache = false;
            tagSearch = false;
            urlCache = null;
            responseStream = null;
            cachedEntry = null;
            cachedJson = "";
            parsed = false;
        }
    }

    public CallContext getCallCtx() {
        return callCtx;
    }

    public ContentSource() {
    }

    public abstract boolean isRequestAllowed(Context context);
    public abstract String getApiKey(Context context);
    public abstract AppConfig.ApiType getApiType();
    public abstract int getMaxUrlRequestCache();
    public abstract void cancel();

    protected abstract Class<ApiResponse> getApiQueryResponseClass();

    // PHASE 1
    public boolean searchImagesPhase1(Context context, String query, boolean editorChoice, boolean nextPageRequested, boolean tagSearch) {

        lastErrorMessage = "";
        callCtx.results = new ArrayList<>();

        // Example with itemsPerPage 20 and totalItemCount 50. If lastLoadedPage is 2, page becomes
        // 3, which starts at item 41 ≤ 50, so the search continues. If lastLoadedPage is 3, page
        // becomes 4, which would start at item 61 > 50, so it returns false.
        if (nextPageRequested) {
            page = lastLoadedPage + 1;
            // When one page holds more items than the whole result, there is no next page at all.
            if (itemsPerPage > totalItemCount)
                return false;
            if (page > 1  &&  itemsPerPage * (page - 1) >= totalItemCount)
                return false;
        }

        // The returned string is the cache key. It is also what remote cache results are matched
        // against.
        callCtx.query = searchImagesPrepareCall(context, query, editorChoice);
        callCtx.tagSearch = tagSearch;
        // The full request URL is kept for remote cache requests and uploads.
        callCtx.requestUrlRaw = call.request().url().toString();
        callCtx.fromCache = false;

        // A blocked API forces the cache to be used, whatever the entry's age.
        if (!isRequestAllowed(context))
            callCtx.fromCache = true;

        // The local URL cache is kept separately for each API name.
        callCtx.urlCache = new RequestCache(context, getApiType().getApiName());
        RequestCache.CachedResult cachedUrl = callCtx.urlCache.loadCachedResults(context, callCtx.query, getApiKey(context), callCtx.fromCache);
        // On a local hit, the key id stored with the entry is carried along. A null stream leaves
        // phase 2 to try a remote entry, and phase 4 to go live after that.
        if (cachedUrl.entry != null)
            callCtx.apiKeyId = cachedUrl.entry.getApiKeyId();
        callCtx.responseStream = cachedUrl.stream;

        return true;
    }

    protected abstract String searchImagesPrepareCall(Context context, String query, boolean editorChoice);


    // PHASE 2
    public boolean searchImagesPhase2(Context context) {

        // Only runs when there was no local hit. A remote entry with Ok status is used if it is
        // younger than the limit or if the API is blocked. For example, with a limit of 3600 an
        // entry of age 4000 is skipped unless fromCache is set.
        if (callCtx.responseStream == null) {
            RemoteCache.CacheResult cacheResult = callCtx.cachedEntry;
            if (cacheResult != null  &&  cacheResult.status == RemoteCache.CacheStatus.Ok) {
                if (callCtx.fromCache  ||  cacheResult.age < getMaxUrlRequestCache()) {
                    try {
                        InputStream responseStream = new ByteArrayInputStream(cacheResult.response.getBytes("UTF-8"));
                        // The remote answer is written into the local cache and then read back
                        // through it, so the same stream path below parses both local and remote
                        // hits.
                        callCtx.urlCache.addCachedUrl(context, callCtx.query, getApiKey(context), cacheResult.apiKeyId, getMaxUrlRequestCache(), responseStream);
                        // Old entries are pruned before the cache is saved.
                        callCtx.urlCache.cleanUp(context);
                        callCtx.urlCache.save(context);
                        callCtx.responseStream = callCtx.urlCache.getCachedStream(context, callCtx.query, getApiKey(context), callCtx.fromCache);
                    } catch (UnsupportedEncodingException e) {
                        Crashlytics.logException(e);
                    }
                }
            }
        }

        if (callCtx.responseStream != null) {
            boolean parseFailed = false;

            // Java camelCase fields map to snake_case JSON keys. Phase 4 serializes with the same
            // policy, so stored JSON parses back the same way.
            GsonBuilder gsonBuilder = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
            // Unsplash answers need their own deserializer for SearchResponse.
            if (getApiType() == AppConfig.ApiType.Unsplash)
                gsonBuilder.registerTypeAdapter(SearchResponse.class, new UnsplashResponseDeserializer());

            Gson gson = gsonBuilder.create();
            InputStreamReader reader = new InputStreamReader(callCtx.responseStream);
            try {
                // The response class must implement Marker or this cast throws.
                callCtx.response = (Marker) gson.fromJson(reader, getApiQueryResponseClass());
                Log.d(TAG, "ContentSource : ok - using cached results for: " + callCtx.requestUrlRaw + " (" + callCtx.query + ")");
            } catch (JsonSyntaxException ex) {
                Crashlytics.logException(ex);
                Log.d(TAG, "gson.fromJson failed "+ ex.getMessage());
                parseFailed = true;
            } catch (JsonIOException ex) {
                Crashlytics.logException(ex);
                Log.d(TAG, "gson.fromJson failed "+ ex.getMessage());
                parseFailed = true;
            }
            // The reader is closed whether parsing worked or failed.
            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The first stream has already been consumed, so a fresh one is fetched from the
            // cache. Its first line becomes the last error.
            if (parseFailed) {
                callCtx.responseStream = callCtx.urlCache.getCachedStream(context, callCtx.query, getApiKey(context), callCtx.fromCache);
                InputStreamReader readerRaw = new InputStreamReader(callCtx.responseStream);
                BufferedReader reader2 = new BufferedReader(readerRaw);

                try {
                    setLastError(reader2.readLine());
                    reader2.close();
                } catch (IOException e) {
                    Crashlytics.logException(e);
                    e.printStackTrace();
                }
            }
        }

        // Returns true on every path. An unusable cache shows up only as a null response or as a
        // last error.
        return true;
    }

    // PHASE 3
    protected void searchImagesProcessServiceResponse(Context context, Response okResponse) {}

    // PHASE 4
    public List<ItemObject> searchImagesPhase4(final Context context, String query, boolean useCache) {
        boolean ok = true;

        // The network is used only when phase 2 parsed nothing.
        if (callCtx.response == null) {
            // Toasts need the main looper, and this method runs on a worker thread when
            // ImageSearch calls it. The shown time is now plus the stored wait in seconds, so a
            // wait of 90 at 12:00:00 shows 12:01:30. Here ok stays true, so an empty list comes
            // back.
            if (!isRequestAllowed(context)) {
                Handler h = new Handler(Looper.getMainLooper());
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
                        int waitTime = PrefsHelper.getPixabayWaitTime(context);
                        Toast.makeText(context, context.getText(R.string.warning_pixabay_limit_reset) + sdf.format(new Date(System.currentTimeMillis() + waitTime * 1000L)), Toast.LENGTH_SHORT).show();
                    }
                });
            } else if (AppConfig.ApiSettings.isApiAvailable(context, getApiType()) || getApiType().isLocalOnly()) {
                try {

                    if (!NetworkUtils.isNetworkConnected(context)) {
                        lastErrorMessage = context.getString(R.string.no_network_connection);
                        // Returns the still-empty list, with the error set.
                        return callCtx.results;
                    }

                    int delayMs = PrefsHelper.getRequestDelay(context);
                    if (delayMs != 0)
                        SystemClock.sleep(delayMs);

                    // Blocks until the server answers. ImageSearch runs this on its executor.
                    retrofit2.Response<ApiResponse> response = call.execute();

                    if (response != null  &&  response.body() != null) {
                        searchImagesProcessServiceResponse(context, response.raw());

                        // Only status 200 is accepted. Any other code that came with a body sets
                        // the generic server error.
                        if (response.code() == 200) {
                            callCtx.response = (Marker) response.body();
                            Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
                            // The body is serialized again, and this JSON is what ImageSearch
                            // later uploads to the remote cache.
                            callCtx.cachedJson = gson.toJson(response.body());

                            try {
                                InputStream responseStream = new ByteArrayInputStream(callCtx.cachedJson.getBytes("UTF-8"));
                                callCtx.urlCache.addCachedUrl(context, callCtx.query, getApiKey(context), 1, getMaxUrlRequestCache(), responseStream);
                                callCtx.urlCache.cleanUp(context);
                                callCtx.urlCache.save(context);
                                callCtx.parsed = false;
                            } catch (UnsupportedEncodingException e) {
                                Crashlytics.logException(e);
                            }

                        } else {
                            ok = false;
                            lastErrorMessage = context.getString(R.string.server_response_error);
                        }

                    } else {
                        // With no body, the error text comes from the error body if there is one,
                        // and otherwise from a fixed message.
                        ok = false;
                        if (response != null && response.errorBody() != null) {
                            lastErrorMessage = StreamUtils.readString(response.errorBody().byteStream());
                        } else {
                            lastErrorMessage = "Wrong response";
                        }
                    }

                } catch (SocketTimeoutException ex) {
                    Crashlytics.logException(ex);
                    ex.printStackTrace();
                    ok = false;
                    lastErrorMessage = ex.getMessage();
                } catch (IOException ex) {
                    Crashlytics.logException(ex);
                    ex.printStackTrace();
                    ok = false;
                    lastErrorMessage = ex.getMessage();
                }
            }
        }
        // On any failure the list is returned without post-processing. Phase 1 made it a new,
        // empty list.
        if (!ok)
            return callCtx.results;

        if (page == -1  ||  page == 0)
            page = 1;

        // A null response here means there was neither a cache hit nor a live success, so the list
        // stays empty.
        if (callCtx.response != null) {
            searchImagePostProcess(callCtx.results, callCtx.response);
        }

        return callCtx.results;
    }

    protected abstract void searchImagePostProcess(List<ItemObject> items, Marker response);

    /**
     * Sleeps for the same configured delay as live requests, then asks the remote cache for all
     * requests in one call.
     */
    public static List<RemoteCache.CacheResult> searchImagesPhase2GetCaches(Context context, List<RemoteCache.CacheRequest> cacheRequests) {
        int delayMs = PrefsHelper.getRequestDelay(context);
        if (delayMs != 0)
            SystemClock.sleep(delayMs);

        RemoteCache remoteCache = new RemoteCache();
        return remoteCache.getCache(context, cacheRequests);
    }

    /**
     * Sends every entry to the remote cache in one call.
     */
    public static void searchImagesPhase4PutCaches(Context context, List<RemoteCache.CacheEntry> entriesToSend) {
        RemoteCache remoteCache = new RemoteCache();
        RemoteCache.CacheStatus status = remoteCache.putCache(context, entriesToSend);
        if (status == RemoteCache.CacheStatus.Ok) {
        }
    }

    /**
     * A later next-page request then starts at page 1. The last error and callCtx are left
     * untouched.
     */
    public void resetSearch() {
        page = 0;
        lastLoadedPage = 0;
        totalItemCount = 0;
    }

    public void setLastError(String error) {
        lastErrorMessage = error;
    }

    public String getLastError() {
        return lastErrorMessage;
    }

    public int getTotalItemCount() {
        return totalItemCount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Restores the paging state for unparcelling subclasses. callCtx is new from its field
     * initializer, and call is null.
     */
    protected ContentSource(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(page);
        dest.writeInt(lastLoadedPage);
        dest.writeInt(totalItemCount);
        dest.writeString(lastErrorMessage);
        dest.writeInt(itemsPerPage);
    }

    private void readFromParcel(Parcel in) {
        page = in.readInt();
        lastLoadedPage = in.readInt();
        totalItemCount = in.readInt();
        lastErrorMessage = in.readString();
        itemsPerPage = in.readInt();
    }
}
