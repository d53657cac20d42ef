package biz.lanverel.openimagegallery.Pixabay;

import biz.lanverel.openimagegallery.Pixabay.api.ApiQueryResponse;

import f.b.f_2;
import f.b.t;
import f.b_2;

/**
 * Every request carries safesearch=true from its path, and the editor's choice paths also carry
 * editors_choice=true.
 */
public interface PixabayService {
    @f_2(a = "/api/?safesearch=true")
    b_2<ApiQueryResponse> queryImages(@t(a = "key") String key, @t(a = "q") String query, @t(a = "page") int page, @t(a = "per_page") int per_page);

    @f_2(a = "/api/?editors_choice=true&safesearch=true")
    b_2<ApiQueryResponse> queryEditorChoice(@t(a = "key") String key, @t(a = "page") int page, @t(a = "per_page") int per_page);

    @f_2(a = "/api/?editors_choice=true&safesearch=true")
    b_2<ApiQueryResponse> queryImageById(@t(a = "key") String key, @t(a = "id") String id);
}
