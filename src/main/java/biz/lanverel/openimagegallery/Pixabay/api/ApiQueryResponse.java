package biz.lanverel.openimagegallery.Pixabay.api;

import biz.lanverel.openimagegallery.Marker;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Response of a Pixabay query: the total count, the count reachable through paging, and one page
 * of hits. The keys are named explicitly, so the snake_case naming policy does not rename them.
 */
public class ApiQueryResponse implements Marker {

    @Expose
    @SerializedName("total")
    private Integer total;
    @Expose
    @SerializedName("totalHits")
    private Integer totalHits;
    @Expose
    @SerializedName("hits")
    private List<Hit> hits = new ArrayList<>();

    public Integer getTotal() {
        return total;
    }

    public Integer getTotalHits() {
        return totalHits;
    }

    public List<Hit> getHits() {
        return hits;
    }
}
