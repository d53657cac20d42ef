/*
 * Holds one photo record decoded from JSON by Gson, which fills the private fields by reflection
 * under the keys named in @SerializedName. There are no setters, so a Photo is read through its
 * getters only. Nested objects such as User, PhotoUrls and PhotoLinks are decoded the same way,
 * and SearchResponse carries a list of these records.
 */
package biz.lanverel.openimagegallery.unsplash.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Photo {

    @Expose
    @SerializedName("id")
    private String id;
    /**
     * Boxed Integer rather than int, so a missing or null key leaves null here; callers must check
     * before unboxing width, height or likes.
     */
    @Expose
    @SerializedName("width")
    private Integer width;
    @Expose
    @SerializedName("height")
    private Integer height;
    @Expose
    @SerializedName("color")
    private String color;
    @Expose
    @SerializedName("likes")
    private Integer likes;
    @Expose
    @SerializedName("description")
    private String description;
    @Expose
    @SerializedName("user")
    private User user;
    @Expose
    @SerializedName("urls")
    private PhotoUrls urls;
    @Expose
    @SerializedName("links")
    private PhotoLinks links;
    @Expose
    @SerializedName("current_user_collections")
    private List<Object> currentUserCollections = null;
    @Expose
    @SerializedName("categories")
    private List<Object> categories = null;

    public String getId() {
        return id;
    }

    public Integer getWidth() {
        return width;
    }

    public Integer getHeight() {
        return height;
    }

    public String getColor() {
        return color;
    }

    public Integer getLikes() {
        return likes;
    }


    public String getDescription() {
        return description;
    }

    public User getUser() {
        return user;
    }

    public PhotoUrls getUrls() {
        return urls;
    }

    public PhotoLinks getLinks() {
        return links;
    }

}
