package biz.lanverel.openimagegallery.unsplash.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Image addresses at four sizes; each is null when its key is missing from the JSON.
 */
public class PhotoUrls {

    @Expose
    @SerializedName("full")
    private String full;
    @Expose
    @SerializedName("regular")
    private String regular;
    @Expose
    @SerializedName("small")
    private String small;
    @Expose
    @SerializedName("thumb")
    private String thumb;

    public String getFull() {
        return full;
    }

    public String getRegular() {
        return regular;
    }

    public String getSmall() {
        return small;
    }

    public String getThumb() {
        return thumb;
    }


}
