/*
 * Coordinates one search over the selected sources in stages. First, each source prepares its call
 * and checks its local cache. Sources with no local hit whose searchable API is not available are
 * batched into one remote cache request. Each remaining source then parses or fetches on the
 * shared pool, and live JSON answers are sent back to the remote cache in one batch. Finally,
 * totals and per-API queries are collected and the lists merged. Sources rejected in phase 1 drop
 * out for the rest of the search.
 */
package biz.lanverel.openimagegallery;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import biz.lanverel.openimagegallery.Pixabay.PixabayContentSource;
import biz.lanverel.openimagegallery.cache.RemoteCache;
import biz.lanverel.openimagegallery.openclipart.OpenClipartContentSource;
import biz.lanverel.openimagegallery.unsplash.UnsplashSearcher;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs one query against up to three image sources and merges their results round-robin.
 * Parcelling keeps the total count and each source's paging state. The executor is not parcelled;
 * every instance, unparcelled ones too, shares the one pool.
 */
public class ImageSearch implements Parcelable {

    public static final Creator<ImageSearch> CREATOR =
            new Creator<ImageSearch>() {
                public ImageSearch createFromParcel(Parcel source) {
                    return new ImageSearch(source);
                }

                public ImageSearch[] newArray(int size) {
                    return new ImageSearch[size];
                }
            };

    /**
     * Two threads serve three sources, so with all of them selected the third task waits for a
     * free thread.
     */
    private static ExecutorService executor = Executors.newFixedThreadPool(2);

    PixabayContentSource pixabaySource = null;
    OpenClipartContentSource openClipartSource = null;
    UnsplashSearcher unsplashSource = null;


    public ImageSearch() {
        pixabaySource = new PixabayContentSource();
        openClipartSource = new OpenClipartContentSource();
        unsplashSource = new UnsplashSearcher();
    }

    /**
     * A null filter selects all three sources. The fixed order Pixabay, OpenClipart, Unsplash also
     * sets the order in which results are merged.
     */
    private List<ContentSource<?>> collectSources(List<AppConfig.ApiType> typeFilter) {
        List<ContentSource<?>> sources = new ArrayList<ContentSource<?>>();
        if (typeFilter == null || typeFilter.contains(AppConfig.ApiType.Pixabay)) sources.add(pixabaySource);
        if (typeFilter == null || typeFilter.contains(AppConfig.ApiType.OpenClipart)) sources.add(openClipartSource);
        if (typeFilter == null || typeFilter.contains(AppConfig.ApiType.Unsplash)) sources.add(unsplashSource);

        return sources;
    }

    private ImageSearch(Parcel in) {
        readFromParcel(in);
    }

    /**
     * The read order must match writeToParcel: the total, then the three sources in the same
     * order. readParcelable may hand back null, which search then skips.
     */
    private void readFromParcel(Parcel in) {
        totalCount = in.readInt();
        pixabaySource = in.readParcelable(PixabayContentSource.class.getClassLoader());
        openClipartSource = in.readParcelable(OpenClipartContentSource.class.getClassLoader());
        unsplashSource = in.readParcelable(UnsplashSearcher.class.getClassLoader());
    }

    /**
     * The sum of the selected sources' totals, recomputed on every search.
     */
    public int totalCount;

    private List<ContentSource<?>> allSources() {
        return collectSources(null);
    }

    public static class SearchResult {
        public List<ItemObject> results = new ArrayList<>();
        /**
         * Maps each searched API to the cache key its call used.
         */
        public HashMap<AppConfig.ApiType, String> queriesByApi = new HashMap<>();
    }

    public SearchResult search(final Context context, final String query, boolean editorChoice, final boolean nextPageRequested, boolean tagSearch, List<AppConfig.ApiType> typeFilter) {
        SearchResult searchResult = new SearchResult();
        List<ContentSource<?>> sources = collectSources(typeFilter);

        // All three sources are reset, including any the filter leaves out.
        pixabaySource.getCallCtx().reset();
        openClipartSource.getCallCtx().reset();
        unsplashSource.getCallCtx().reset();

        // select sources for searching
        Iterator<ContentSource<?>> contentSourceIterator = sources.iterator();
        while(contentSourceIterator.hasNext()) {
            ContentSource<?> source = contentSourceIterator.next();
            // Removing through the iterator drops null sources, and also those whose phase 1 found
            // no further page.
            if (source == null  ||  !source.searchImagesPhase1(context, query, editorChoice, nextPageRequested, tagSearch))
                contentSourceIterator.remove();
        }

        // get caches from server if needed
        boolean thereAreCacheRequests = false;
        List<RemoteCache.CacheRequest> cacheRequests = new ArrayList<>();
        for(ContentSource<?> contentSource: sources) {
            // A source asks the remote cache only if it had no local hit, its type is searchable
            // and its API is not available for live calls.
            if (contentSource.getCallCtx().responseStream == null  &&  contentSource.getApiType().isSearchable()) {
                if (!AppConfig.ApiSettings.isApiAvailable(context, contentSource.getApiType())) {
                    RemoteCache.CacheRequest cacheRequest = new RemoteCache.CacheRequest();
                    cacheRequest.url = contentSource.getCallCtx().query;
                    cacheRequest.urlRaw = contentSource.getCallCtx().requestUrlRaw;
                    cacheRequest.tagSearch = contentSource.getCallCtx().tagSearch;
                    cacheRequest.api = contentSource.getApiType().getApiName();
                    cacheRequests.add(cacheRequest);
                    thereAreCacheRequests = true;
                }
            }
        }
        if (thereAreCacheRequests) {
            List<RemoteCache.CacheResult> cacheResults = ContentSource.searchImagesPhase2GetCaches(context, cacheRequests);
            for(RemoteCache.CacheResult cacheResult: cacheResults) {
                for(ContentSource<?> contentSource: sources) {
                    // Results are matched to sources by cache key. An Ok result is stored for
                    // phase 2, and any other status stores the server's message as that source's
                    // error.
                    if (cacheResult.requestUrl.equals(contentSource.getCallCtx().query)) {
                        if (cacheResult.status == RemoteCache.CacheStatus.Ok) {
                            contentSource.getCallCtx().apiKeyId = cacheResult.apiKeyId;
                            contentSource.getCallCtx().cachedEntry = cacheResult;
                        } else {
                            contentSource.setLastError(cacheResult.message);
                        }
                    }
                }
            }
        }

        // run searches
        List<Future<List<ItemObject>>> futureList = new ArrayList<Future<List<ItemObject>>>();
        // Each task runs phase 2 and then phase 4 for one source on the pool.
        for(final ContentSource<?> contentSource: sources) {
            Future<List<ItemObject>> future = executor.submit(new Callable<List<ItemObject>>() {
                @Override
                public List<ItemObject> call() {
                    contentSource.searchImagesPhase2(context);
                    return contentSource.searchImagesPhase4(context, query, nextPageRequested);
                }
            });
            futureList.add(future);
        }
        List<List<ItemObject>> resultsList = new ArrayList<List<ItemObject>>();
        // get blocks until that source finishes. A source whose task threw or was interrupted is
        // logged and left out of the merge.
        for(Future<List<ItemObject>> future: futureList) {
            try {
                List<ItemObject> results = future.get();
                resultsList.add(results);
            } catch (InterruptedException ex) {
                Crashlytics.logException(ex);
                ex.printStackTrace();
            } catch (ExecutionException ex) {
                Crashlytics.logException(ex);
                ex.printStackTrace();
            }
        }

        // send live answers to the cache server, in one batch like the requests above
        List<RemoteCache.CacheEntry> entriesToSend = new ArrayList<>();
        // cachedJson is non-empty only after a live 200 answer, because reset sets it to empty.
        for(ContentSource<?> contentSource: sources) {
            if (!TextUtils.isEmpty(contentSource.getCallCtx().cachedJson)  &&  contentSource.getApiType().isSearchable()) {
                RemoteCache.CacheEntry entry = new RemoteCache.CacheEntry();
                entry.requestUrl = contentSource.getCallCtx().query;
                entry.requestUrlRaw = contentSource.getCallCtx().requestUrlRaw;
                entry.response = contentSource.getCallCtx().cachedJson;
                entriesToSend.add(entry);
            }
        }
        if (!entriesToSend.isEmpty())
            ContentSource.searchImagesPhase4PutCaches(context, entriesToSend);

        // set how many total items to load
        totalCount = 0;
        for(ContentSource<?> contentSource: sources) {
            totalCount += contentSource.getTotalItemCount();
            searchResult.queriesByApi.put(contentSource.getApiType(), contentSource.getCallCtx().query);
        }

        // zip results
        List<Iterator<ItemObject>> iterators = new ArrayList<>();
        for (List<ItemObject> results : resultsList) {
            iterators.add(results.iterator());
        }
        // Takes one item from each list per pass until every list runs out. For example, lists of
        // 3, 1 and 2 items give a1 b1 c1 a2 c2 a3.
        boolean loopAgain;
        do {
            loopAgain = false;
            for (Iterator<ItemObject> iter : iterators) {
                if (iter.hasNext()) {
                    searchResult.results.add(iter.next());
                    loopAgain = true;
                }
            }
        } while (loopAgain);

        return searchResult;
    }

    /**
     * Resets all three sources, whatever the last filter was.
     */
    public void resetSearches() {
        for(ContentSource<?> contentSource: allSources()) {
            contentSource.resetSearch();
        }
    }

    public void cancelSearches() {
        for(ContentSource<?> contentSource: allSources()) {
            contentSource.cancel();
        }
    }

    /**
     * Builds a string such as "Name: msg, Name: msg" that covers only sources with a non-empty
     * error.
     */
    public String getLastErrors() {
        StringBuilder sb = new StringBuilder();
        for(ContentSource<?> contentSource: allSources()) {
            if (!TextUtils.isEmpty(contentSource.getLastError())) {
                if (sb.length() != 0)
                    sb.append(", ");
                sb.append(contentSource.getApiType().getApiName() + ": " + contentSource.getLastError());
            }
        }
        return sb.toString();
    }

    public int getTotalCount() {
        return totalCount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written in the order readFromParcel expects.
        dest.writeInt(totalCount);
        dest.writeParcelable(pixabaySource, flags);
        dest.writeParcelable(openClipartSource, flags);
        dest.writeParcelable(unsplashSource, flags);
    }
}
