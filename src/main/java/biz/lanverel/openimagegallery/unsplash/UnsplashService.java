/*
 * Retrofit declarations for three Unsplash endpoints: popular photos, photo search and a user's
 * photos. Each sends client_id and is paged by page and per_page. Every reply is read as a
 * SearchResponse.
 */
package biz.lanverel.openimagegallery.unsplash;

import biz.lanverel.openimagegallery.unsplash.model.SearchResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface UnsplashService {
    @GET("/photos/?order_by=popular")
    Call<SearchResponse> listPopularPhotos(@Query("client_id") String clientId, @Query("page") int page, @Query("per_page") int perPage);

    @GET("/search/photos/")
    Call<SearchResponse> searchPhotos(@Query("client_id") String clientId, @Query("query") String query, @Query("page") int page, @Query("per_page") int perPage);

    @GET("/users/{userName}/photos/")
    Call<SearchResponse> listUserPhotos(@Path("userName") String userName, @Query("client_id") String clientId, @Query("page") int page, @Query("per_page") int perPage);
}
