/*
 * Adapts the OpenClipart search API to the ContentSource paging model. searchImagesPrepareCall
 * runs first: it stores a Retrofit call in the inherited call field and returns a cache id built
 * from query, mode and page. cancel aborts that same call. searchImagePostProcess receives the
 * parsed response as the marker. It updates lastLoadedPage, totalItemCount and itemsPerPage, then
 * appends one OpenClipartItemObject per payload. OCWebServiceClient.initialize must have run
 * before a search is prepared, and PrefsHelper.canRequest decides whether requests are allowed.
 */
package biz.lanverel.openimagegallery.openclipart;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import biz.lanverel.openimagegallery.AppConfig.ApiType;
import biz.lanverel.openimagegallery.ContentSource;
import biz.lanverel.openimagegallery.ItemObject;
import biz.lanverel.openimagegallery.Marker;
import biz.lanverel.openimagegallery.PrefsHelper;
import biz.lanverel.openimagegallery.openclipart.api.ApiQueryResponse;
import biz.lanverel.openimagegallery.openclipart.api.Payload;

import java.util.List;

public class OpenClipartContentSource extends ContentSource<ApiQueryResponse> {

    static final String TAG = OpenClipartContentSource.class.getSimpleName();

    public static final Parcelable.Creator<OpenClipartContentSource> CREATOR = new Parcelable.Creator<OpenClipartContentSource>() {

        @Override
        public OpenClipartContentSource createFromParcel(Parcel source) {
            return new OpenClipartContentSource(source);
        }

        @Override
        public OpenClipartContentSource[] newArray(int size) {

            return new OpenClipartContentSource[size];
        }

    };

    public OpenClipartContentSource() {
    }

    public OpenClipartContentSource(Parcel source) {
        super(source);
    }

    @Override
    public void cancel() {
        // call stays null until searchImagesPrepareCall has run, so cancel before any search does
        // nothing.
        if(call != null)
            call.cancel();
    }

    @Override
    public String getApiKey(Context context) {
        return "";
    }


    @Override
    protected Class<ApiQueryResponse> getApiQueryResponseClass() {
        return ApiQueryResponse.class;
    }

    @Override
    public boolean isRequestAllowed(Context context) {
        return PrefsHelper.canRequest(context);
    }


    @Override
    public ApiType getApiType() {
        return ApiType.OpenClipart;
    }


    @Override
    public int getMaxUrlRequestCache() {
        // page is defined in a query
        return 1;
    }

    @Override
    protected String searchImagesPrepareCall(Context context, String query, boolean editorChoice) {
        OpenClipartService service = OCWebServiceClient.getInstance().getService();

        // The cache id has the form "oc;query;ec|s;page;100". For example, query "cat" on page
        // 3 gives "oc;cat;s;3;100".
        String cacheId = "oc;" + query + ";" + (editorChoice ? "ec" : "s") + ";";
        // Page values -1 and 0 both mean the first page: the cache id records 1 and the call sends
        // no page parameter.
        if (page == -1 || page == 0) {
            // only first page is requested
            cacheId += 1 + ";" + 100;
            // In editor-choice mode the query text only appears in the cache id and is not
            // sent.
            call = editorChoice ? service.queryEditorChoice() : service.queryImages(query);
        } else {
            cacheId += page + ";" + 100;

            // Any other page value is sent unchanged and also appears in the cache id.
            call = editorChoice ? service.queryEditorChoice(page) : service.queryImages(query, page);
        }
        return cacheId;
    }

    @Override
    public void searchImagePostProcess(List<ItemObject> loadedItems, Marker marker) {

        // The marker must be the ApiQueryResponse parsed for the call prepared above; any other
        // type throws ClassCastException.
        ApiQueryResponse response = (ApiQueryResponse) marker;

        lastLoadedPage =  response.getInfo().getCurrentPage();
        totalItemCount =  response.getInfo().getResults();
        // Fixed at 100 to match amount=100 in every OpenClipartService request.
        itemsPerPage = 100;

        List<Payload> payloads = response.getPayload();
        // The counter starts at the 1-based overall position of the first item on the requested
        // page. For example, page 3 gives (3 - 1) * 100 + 1 = 201.
        int counter
                = (page - 1) * itemsPerPage + 1;

        for (Payload payload : payloads) {
            OpenClipartItemObject item = new OpenClipartItemObject(payload);
            // With api name N, counter 201 and 5000 results, the debug name is "N201/5000".
            item.setDebugName(getApiType().getApiName() +
                    String.valueOf(counter) + "/" + totalItemCount);
            loadedItems.add(item);
            counter++;
        }
    }

}
