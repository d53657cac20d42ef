/*
 * Holds one page of search results decoded by Gson: the overall total, the page count, the page
 * size and the list of Photo records. Unlike the other model classes it has setters, so a response
 * can also be built or changed in code.
 */
package biz.lanverel.openimagegallery.unsplash.model;

import biz.lanverel.openimagegallery.Marker;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SearchResponse implements Marker {

    public Integer getTotal() {
        return total;
    }

    public void setTotal(Integer total) {
        this.total = total;
    }

    @Expose
    @SerializedName("total")
    private Integer total;

    @Expose
    @SerializedName("total_pages")
    private Integer totalPages;
    @Expose
    @SerializedName("per_page")
    private Integer perPage;

    /**
     * Stays null when the JSON has no "results" key, so callers must check before iterating.
     */
    @Expose
    @SerializedName("results")
    private List<Photo> results = null;

    public void setResults(List<Photo> results) {
        this.results = results;
    }

    public Integer getPerPage() {
        return perPage;
    }

    public void setTotalPages(Integer totalPages) {
        this.totalPages = totalPages;
    }

    public List<Photo> getResults() {
        return results;
    }

    public void setPerPage(Integer perPage) {
        this.perPage = perPage;
    }


}
