/*
 * Holds the author record nested under a photo's "user" key: id, username, display name, a
 * UserLinks object and a portfolio address. Each field is null when its key is absent. Gson fills
 * the fields by reflection, and only getters are exposed.
 */
package biz.lanverel.openimagegallery.unsplash.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class User {

    @Expose
    @SerializedName("id")
    private String id;
    @Expose
    @SerializedName("username")
    private String username;
    @Expose
    @SerializedName("name")
    private String name;
    @Expose
    @SerializedName("links")
    private UserLinks links;
    @Expose
    @SerializedName("portfolio_url")
    private String portfolioUrl;

    public String getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getName() {
        return name;
    }

    public UserLinks getLinks() {
        return links;
    }

    public String getPortfolioUrl() {
        return portfolioUrl;
    }
}
