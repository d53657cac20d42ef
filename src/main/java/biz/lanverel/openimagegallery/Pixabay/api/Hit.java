package biz.lanverel.openimagegallery.Pixabay.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Hit {

    @Expose
    @SerializedName("webformatURL")
    private String webformatURL;
    @Expose
    @SerializedName("webformatWidth")
    private Integer webformatWidth;
    @Expose
    @SerializedName("webformatHeight")
    private Integer webformatHeight;
    @Expose
    @SerializedName("tags")
    private String tags;
    @Expose
    @SerializedName("previewURL")
    private String previewURL;
    @Expose
    @SerializedName("previewWidth")
    private Integer previewWidth;
    @Expose
    @SerializedName("previewHeight")
    private Integer previewHeight;
    @Expose
    @SerializedName("favorites")
    private Integer favorites;
    @Expose
    @SerializedName("imageWidth")
    private Integer imageWidth;
    /**
     * The id is boxed too, so compare ids with equals. With == the result depends on Integer
     * caching and fails for most values.
     */
    @Expose
    @SerializedName("id")
    private Integer id;
    @Expose
    @SerializedName("pageURL")
    private String pageURL;
    @Expose
    @SerializedName("type")
    private String type;
    @Expose
    @SerializedName("imageHeight")
    private Integer imageHeight;
    @Expose
    @SerializedName("views")
    private Integer views;
    @Expose
    @SerializedName("comments")
    private Integer comments;
    @Expose
    @SerializedName("downloads")
    private Integer downloads;
    @Expose
    @SerializedName("likes")
    private Integer likes;
    /**
     * The JSON key is snake_case "user_id" while the field is userId. Only the annotation ties
     * them, so keep it if the field is renamed.
     */
    @Expose
    @SerializedName("user_id")
    private Integer userId;
    @Expose
    @SerializedName("user")
    private String user;
    /**
     * String fields are likewise null, not empty, when their key is missing from the response.
     */
    @Expose
    @SerializedName("userImageURL")
    private String userImageURL;

    /**
     * 
     * @return
     *     The webformatURL
     */
    public String getWebformatURL() {
        return webformatURL;
    }

    /**
     * 
     * @param webformatURL
     *     The webformatURL
     */
    public void setWebformatURL(String webformatURL) {
        this.webformatURL = webformatURL;
    }

    /**
     * 
     * @return
     *     The webformatWidth
     */
    public Integer getWebformatWidth() {
        return webformatWidth;
    }

    /**
     * 
     * @param webformatWidth
     *     The webformatWidth
     */
    public void setWebformatWidth(Integer webformatWidth) {
        this.webformatWidth = webformatWidth;
    }

    /**
     * 
     * @return
     *     The webformatHeight
     */
    public Integer getWebformatHeight() {
        return webformatHeight;
    }

    /**
     * 
     * @param webformatHeight
     *     The webformatHeight
     */
    public void setWebformatHeight(Integer webformatHeight) {
        this.webformatHeight = webformatHeight;
    }

    /**
     * 
     * @return
     *     The tags
     */
    public String getTags() {
        return tags;
    }

    /**
     * 
     * @param tags
     *     The tags
     */
    public void setTags(String tags) {
        this.tags = tags;
    }

    /**
     * 
     * @return
     *     The previewURL
     */
    public String getPreviewURL() {
        return previewURL;
    }

    /**
     * 
     * @param previewURL
     *     The previewURL
     */
    public void setPreviewURL(String previewURL) {
        this.previewURL = previewURL;
    }

    /**
     * 
     * @return
     *     The previewWidth
     */
    public Integer getPreviewWidth() {
        return previewWidth;
    }

    /**
     * 
     * @param previewWidth
     *     The previewWidth
     */
    public void setPreviewWidth(Integer previewWidth) {
        this.previewWidth = previewWidth;
    }

    /**
     * 
     * @return
     *     The previewHeight
     */
    public Integer getPreviewHeight() {
        return previewHeight;
    }

    /**
     * 
     * @param previewHeight
     *     The previewHeight
     */
    public void setPreviewHeight(Integer previewHeight) {
        this.previewHeight = previewHeight;
    }

    /**
     * 
     * @return
     *     The favorites
     */
    public Integer getFavorites() {
        return favorites;
    }

    /**
     * 
     * @param favorites
     *     The favorites
     */
    public void setFavorites(Integer favorites) {
        this.favorites = favorites;
    }

    /**
     * 
     * @return
     *     The imageWidth
     */
    public Integer getImageWidth() {
        return imageWidth;
    }

    /**
     * 
     * @param imageWidth
     *     The imageWidth
     */
    public void setImageWidth(Integer imageWidth) {
        this.imageWidth = imageWidth;
    }

    /**
     * 
     * @return
     *     The id
     */
    public Integer getId() {
        return id;
    }

    /**
     * 
     * @param id
     *     The id
     */
    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * 
     * @return
     *     The pageURL
     */
    public String getPageURL() {
        return pageURL;
    }

    /**
     * 
     * @param pageURL
     *     The pageURL
     */
    public void setPageURL(String pageURL) {
        this.pageURL = pageURL;
    }

    /**
     * 
     * @return
     *     The type
     */
    public String getType() {
        return type;
    }

    /**
     * 
     * @param type
     *     The type
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * 
     * @return
     *     The imageHeight
     */
    public Integer getImageHeight() {
        return imageHeight;
    }

    /**
     * 
     * @param imageHeight
     *     The imageHeight
     */
    public void setImageHeight(Integer imageHeight) {
        this.imageHeight = imageHeight;
    }

    /**
     * 
     * @return
     *     The views
     */
    public Integer getViews() {
        return views;
    }

    /**
     * 
     * @param views
     *     The views
     */
    public void setViews(Integer views) {
        this.views = views;
    }

    /**
     * 
     * @return
     *     The comments
     */
    public Integer getComments() {
        return comments;
    }

    /**
     * 
     * @param comments
     *     The comments
     */
    public void setComments(Integer comments) {
        this.comments = comments;
    }

    /**
     * 
     * @return
     *     The downloads
     */
    public Integer getDownloads() {
        return downloads;
    }

    /**
     * 
     * @param downloads
     *     The downloads
     */
    public void setDownloads(Integer downloads) {
        this.downloads = downloads;
    }

    /**
     * 
     * @return
     *     The likes
     */
    public Integer getLikes() {
        return likes;
    }

    /**
     * 
     * @param likes
     *     The likes
     */
    public void setLikes(Integer likes) {
        this.likes = likes;
    }

    /**
     * 
     * @return
     *     The userId
     */
    public Integer getUserId() {
        return userId;
    }

    /**
     * 
     * @param userId
     *     The user_id
     */
    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    /**
     * 
     * @return
     *     The user
     */
    public String getUser() {
        return user;
    }

    /**
     * 
     * @param user
     *     The user
     */
    public void setUser(String user) {
        this.user = user;
    }

    /**
     * 
     * @return
     *     The userImageURL
     */
    public String getUserImageURL() {
        return userImageURL;
    }

    /**
     * 
     * @param userImageURL
     *     The userImageURL
     */
    public void setUserImageURL(String userImageURL) {
        this.userImageURL = userImageURL;
    }

    /**
     * Gson instantiates through a no-arg constructor when one exists. Keep one if other
     * constructors are added, or Gson falls back to allocating the object without running any
     * constructor.
     */
    public Hit() {
    }
}
