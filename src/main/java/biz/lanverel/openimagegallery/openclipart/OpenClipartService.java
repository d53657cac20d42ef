/*
 * Retrofit interface for the OpenClipart JSON search, with every request asking for 100 results.
 * The editor-choice methods send the fixed query "gdj" rather than caller text. The overloads
 * without a page argument omit the page parameter.
 */
package biz.lanverel.openimagegallery.openclipart;

import biz.lanverel.openimagegallery.openclipart.api.ApiQueryResponse;

import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.Call;

public interface OpenClipartService {

    @GET("search/json/?query=gdj&amount=100")
    Call<ApiQueryResponse> queryEditorChoice(@Query("page") int page);

    @GET("search/json/?query=gdj&amount=100")
    Call<ApiQueryResponse> queryEditorChoice();

    @GET("search/json/?amount=100")
    Call<ApiQueryResponse> queryImages(@Query("query") String query);

    @GET("search/json/?amount=100")
    Call<ApiQueryResponse> queryImages(@Query("query") String query, @Query("page") int page);

}
