/*
 * Adapts Pixabay image search to the shared ContentSource base. searchImagesPrepareCall builds the
 * Retrofit call and a cache key for the current page, searchImagesProcessServiceResponse records
 * the API rate-limit headers in preferences, and searchImagePostProcess turns the parsed response
 * into item objects. Paging state such as page, lastLoadedPage, totalItemCount and itemsPerPage
 * lives in the base class and is read and updated here. The call field set during preparation is
 * the one cancel aborts, and the class is Parcelable through its CREATOR and Parcel constructor.
 */
package biz.lanverel.openimagegallery.Pixabay;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import biz.lanverel.openimagegallery.AppConfig;
import biz.lanverel.openimagegallery.ContentSource;
import biz.lanverel.openimagegallery.ItemObject;
import biz.lanverel.openimagegallery.Marker;
import biz.lanverel.openimagegallery.Pixabay.api.ApiQueryResponse;
import biz.lanverel.openimagegallery.Pixabay.api.Hit;
import biz.lanverel.openimagegallery.PrefsHelper;

import okhttp3.Response;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;

public class PixabayContentSource extends ContentSource<ApiQueryResponse> {
    final static String logTag = PixabayContentSource.class.getSimpleName();

    public PixabayContentSource() {
    }

    public PixabayContentSource(Parcel in) {
        super(in);
    }

    @Override
    public void cancel() {
        // There is nothing to cancel until searchImagesPrepareCall has created a call.
        if (call != null) {
            call.cancel();
        }
    }

    @Override
    public String getApiKey(Context context) {
        return AppConfig.ApiSettings.getPixabayApiKey(context);
    }

    @Override
    protected Class<ApiQueryResponse> getApiQueryResponseClass() {
        return ApiQueryResponse.class;
    }

    @Override
    public AppConfig.ApiType getApiType() {
        return AppConfig.ApiType.Pixabay;
    }

    @Override
    public int getMaxUrlRequestCache() {
        return 86400;
    }

    @Override
    public boolean isRequestAllowed(Context context) {
        return PrefsHelper.isPixabayRequestAllowed(context);
    }

    @Override
    public void searchImagePostProcess(List<ItemObject> result, Marker marker) {
        // The marker is expected to be the ApiQueryResponse for this request, and any other type
        // fails the cast. Each hit gets a running position: page 3 with 100 items per page starts
        // at (3 - 1) * 100 + 1 = 201.
        ApiQueryResponse response = (ApiQueryResponse) marker;
        lastLoadedPage = page;
        totalItemCount = response.getTotalHits();
        int realTotal = response.getTotal();
        itemsPerPage = 100;
        int currentIndex = (page - 1) * itemsPerPage + 1;
        int apiKeyId = this.callCtx.apiKeyId;
        List<Hit> hits = response.getHits();
        for (Hit hit : hits) {
            PixabayItemObject item = new PixabayItemObject(hit, apiKeyId);
            // The debug label joins the API name, the item's position, totalHits and the total
            // count, so position 201 with 500 hits and 2000 total reads as the API name followed
            // by 201/500 of 2000.
            String debugInfo = getApiType().getApiName() +
                    Integer.toString(currentIndex) + "/" + Integer.toString(totalItemCount) + " of " + Integer.toString(realTotal);
            item.setDebugName(debugInfo);
            result.add(item);
            ++currentIndex;
        }
    }

    @Override
    protected String searchImagesPrepareCall(Context context, String query, boolean editorChoice) {
        PixabayService service = PBWebServiceClient.getInstance().getService();
        // cache id format: "pb;<query>;<ec|s>;<page>;<per page>"
        String cacheId = "pb;" + query + ";" + (editorChoice ? "ec" : "s") + ";";
        // Pages 0 and -1 are requested and cached as page 1. For query cat, not editor's choice,
        // page 2 gives pb;cat;s;2;100 and page 0 gives pb;cat;s;1;100. Editor's choice requests
        // ignore the query text, but the key still contains it.
        if (page != -1 && page != 0) {
            cacheId += Integer.toString(page) + ";100";
            if (editorChoice) {
                call = service.queryEditorChoice(AppConfig.ApiSettings.getPixabayApiKey(context), page, 100);
            } else {
                call = service.queryImages(AppConfig.ApiSettings.getPixabayApiKey(context), query, page, 100);
            }
        } else {
            cacheId += "1;100";
            if (editorChoice) {
                call = service.queryEditorChoice(AppConfig.ApiSettings.getPixabayApiKey(context), 1, 100);
            } else {
                call = service.queryImages(AppConfig.ApiSettings.getPixabayApiKey(context), query, 1, 100);
            }
        }

        // Each prepared query is logged to analytics as a cached_query event carrying the cache
        // id.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        Bundle bundle = new Bundle();
        bundle.putString("query", cacheId);
        bundle.putString("api", "pixabay");
        mFirebaseAnalytics.logEvent("cached_query", bundle);

        return cacheId;
    }

    @Override
    protected void searchImagesProcessServiceResponse(Context context, Response response) {
        String rateLimit = response.header("X-RateLimit-Limit");
        String rateRemaining = response.header("X-RateLimit-Remaining");
        String rateReset = response.header("X-RateLimit-Reset");

        // Integer.parseInt throws NumberFormatException for a missing (null) or non-numeric
        // header, and that exception is logged rather than rethrown. Values stored before the
        // failing one stay saved. The timestamp, in seconds, is written only when all three values
        // parse.
        try {
            PrefsHelper.setPixabayLimit(context, Integer.parseInt(rateLimit));
            PrefsHelper.setPixabayRemaining(context, Integer.parseInt(rateRemaining));
            PrefsHelper.setPixabayReset(context, Integer.parseInt(rateReset));
            PrefsHelper.setPixabayTimestamp(context, (int) (System.currentTimeMillis() / 1000L));
        } catch (NumberFormatException e) {
            Crashlytics.logException(e);
            Log.e(PixabayContentSource.class.getSimpleName(), "Limits parsing failed", e);
        }
    }

    public static final Parcelable.Creator<PixabayContentSource> CREATOR
            = new Parcelable.Creator<PixabayContentSource>() {
        public PixabayContentSource createFromParcel(Parcel in) {
            return new PixabayContentSource(in);
        }

        public PixabayContentSource[] newArray(int size) {
            return new PixabayContentSource[size];
        }
    };
}
