/*
 * Runs Unsplash queries as a ContentSource. searchImagesPrepareCall chooses the popular,
 * user-photos or search endpoint, stores the pending request in the inherited call field and
 * returns a cache key. searchImagesProcessServiceResponse records the rate-limit headers, and
 * searchImagePostProcess turns the parsed SearchResponse into UnsplashImage items and updates the
 * paging state. UnsplashApiClient must be initialized before a call is prepared.
 */
package biz.lanverel.openimagegallery.unsplash;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import biz.lanverel.openimagegallery.AppConfig;
import biz.lanverel.openimagegallery.ContentSource;
import biz.lanverel.openimagegallery.ItemObject;
import biz.lanverel.openimagegallery.Marker;
import biz.lanverel.openimagegallery.PrefsHelper;
import biz.lanverel.openimagegallery.unsplash.model.Photo;
import biz.lanverel.openimagegallery.unsplash.model.SearchResponse;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;

import okhttp3.Response;

public class UnsplashSearcher extends ContentSource<SearchResponse> {

    static final String TAG = "a";

    public UnsplashSearcher() {
        super();
    }

    public UnsplashSearcher(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<UnsplashSearcher> CREATOR
            = new Parcelable.Creator<UnsplashSearcher>() {
        public UnsplashSearcher createFromParcel(Parcel in) {
            return new UnsplashSearcher(in);
        }

        public UnsplashSearcher[] newArray(int size) {
            return new UnsplashSearcher[size];
        }
    };


    @Override
    public void cancel() {
        // No request has been prepared yet, so there is nothing to cancel.
        if (call == null) {
            return;
        }
        call.cancel();
    }

    @Override
    public String getApiKey(Context context) {
        return "";
    }

    @Override
    protected Class<SearchResponse> getApiQueryResponseClass() {
        return SearchResponse.class;
    }

    @Override
    public AppConfig.ApiType getApiType() {
        return AppConfig.ApiType.Unsplash;
    }

    @Override
    public int getMaxUrlRequestCache() {
        return 86400;
    }

    @Override
    public boolean isRequestAllowed(Context context) {
        return PrefsHelper.isUnsplashRequestAllowed(context);
    }

    @Override
    public void searchImagePostProcess(List<ItemObject> out, Marker abstractResponse) {
        SearchResponse response = (SearchResponse) abstractResponse;

        // Paging state comes from the response, not from the per_page of 100 sent in the request.
        lastLoadedPage = page;
        totalItemCount = response.getTotal();
        int total = response.getTotal();
        itemsPerPage = response.getPerPage();
        int apiKeyId = callCtx.apiKeyId;

        // 1-based position of the first result overall: page 3 with 30 per page gives 1 + 2*30 =
        // 61, and each following photo takes the next number for its debug name.
        int queryItemIndex = 1 + ((page - 1) * itemsPerPage);

        List<Photo> resultsList = response.getResults();

        for (Photo photo : resultsList) {
            UnsplashImage searchedImage = new UnsplashImage(photo, apiKeyId);
            searchedImage.setDebugName(getApiType().getApiName() + String.valueOf(queryItemIndex) + "/" + totalItemCount + " of " + total);
            out.add(searchedImage);

            queryItemIndex++;
        }


    }

    @Override
    protected String searchImagesPrepareCall(Context context, String query, boolean isPopular) {
        UnsplashService service = UnsplashApiClient.getInstance().getService();

        // The key encodes source, query, popular flag, page and page size: query "cats" on page 2,
        // not popular, gives "us;cats;s;2;100".
        String cacheKey = "us;" + query + ";" + (isPopular ? "ec" : "s") + ";";

        // a page of -1 or 0 requests the first page
        if (page != -1 && page != 0) {

            // Every request asks for 100 items per page, and the key's trailing 100 records that.
            cacheKey += page + ";100";

            if (isPopular) {
                call = service.listPopularPhotos(getApiKey(context), page, 100);
            } else {
                // A query such as "user:jdoe", the form getUserPhotosQuery builds, requests that
                // user's photos with the prefix stripped; "user:" alone has length 5 and falls
                // through to a normal search.
                if (query.length() > 5 && query.indexOf("user:") == 0) {
                    call = service.listUserPhotos(query.substring(5), getApiKey(context), page, 100);
                } else {
                    call = service.searchPhotos(getApiKey(context), query, page, 100);
                }
            }
        } else {

            // Pages -1 and 0 share the page-1 cache key, so they map to the same cached result as
            // an explicit page 1.
            cacheKey += "1;100";

            if (isPopular) {
                call = service.listPopularPhotos(getApiKey(context), 1, 100);
            } else {
                if (query.length() > 5 && query.indexOf("user:") == 0) {
                    call = service.listUserPhotos(query.substring(5), getApiKey(context), 1, 100);
                } else {
                    call = service.searchPhotos(getApiKey(context), query, 1, 100);
                }
            }
        }


        // Each prepared query is logged to Firebase Analytics with its cache key.
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        Bundle bundle = new Bundle();
        bundle.putString("query", cacheKey);
        bundle.putString("api", "unsplash");
        firebaseAnalytics.logEvent("cached_query", bundle);

        return cacheKey;
    }

    @Override
    protected void searchImagesProcessServiceResponse(Context context, Response response) {

        // Header values are null when absent; Integer.parseInt then throws NumberFormatException,
        // which the catch below handles.
        String limit = response.header("X-RateLimit-Limit");
        String remaining = response.header("X-RateLimit-Remaining");
        String reset = response.header("X-RateLimit-Reset");


        try {
            // Values are stored one by one, so if a later header fails to parse, the earlier ones
            // are already saved and the timestamp is not updated.
            PrefsHelper.setUnsplashLimit(context, Integer.parseInt(limit));
            PrefsHelper.setUnsplashRemaining(context, Integer.parseInt(remaining));
            PrefsHelper.setUnsplashReset(context, Integer.parseInt(reset));
            // Timestamp in whole seconds since the epoch, cast to int.
            PrefsHelper.setUnsplashTimestamp(context, (int) (System.currentTimeMillis() / 1000));
        } catch (NumberFormatException e) {
            Crashlytics.logException(e);
            Log.e(UnsplashSearcher.class.getSimpleName(), "Limits parsing failed", e);
        }

    }

}
