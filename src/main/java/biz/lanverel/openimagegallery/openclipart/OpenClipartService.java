package biz.lanverel.openimagegallery.openclipart;

import biz.lanverel.openimagegallery.openclipart.api.ApiQueryResponse;

import f.b.f_2;
import f.b.t;
import retrofit2.Call;

public interface OpenClipartService {

    /**
     * Every query asks for 100 results, which OpenClipartContentSource relies on for itemsPerPage
     * and item numbering.
     */
    @f_2(a = "search/json/?query=gdj&amount=100")
    Call<ApiQueryResponse> queryEditorChoice(@t(a = "page") int page);

    /**
     * The variant without a page parameter is used for the first page.
     */
    @f_2(a = "search/json/?query=gdj&amount=100")
    Call<ApiQueryResponse> queryEditorChoice();

    @f_2(a = "search/json/?amount=100")
    Call<ApiQueryResponse> queryImages(@t(a = "query") String query);

    @f_2(a = "search/json/?amount=100")
    Call<ApiQueryResponse> queryImages(@t(a = "query") String query, @t(a = "page") int page);

}
