/*
 * Declares the Pixabay search endpoints, which Retrofit turns into calls returning a parsed
 * ApiQueryResponse.
 */
package biz.lanverel.openimagegallery.Pixabay;

import biz.lanverel.openimagegallery.Pixabay.api.ApiQueryResponse;

import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.Call;

public interface PixabayService {
    @GET("/api/?safesearch=true")
    Call<ApiQueryResponse> queryImages(@Query("key") String key, @Query("q") String query, @Query("page") int page, @Query("per_page") int per_page);

    @GET("/api/?editors_choice=true&safesearch=true")
    Call<ApiQueryResponse> queryEditorChoice(@Query("key") String key, @Query("page") int page, @Query("per_page") int per_page);

    @GET("/api/?editors_choice=true&safesearch=true")
    Call<ApiQueryResponse> queryImageById(@Query("key") String key, @Query("id") String id);
}
