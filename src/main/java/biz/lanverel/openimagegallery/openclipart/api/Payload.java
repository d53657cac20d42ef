/*
 * Data holder for one item of a query response's payload list. It carries text fields such as
 * title, description, uploader and creation time, counters and an id, a Dimensions and an Svg
 * object for image variants, and the tags both as one string and as a list. Every field has a
 * plain getter and setter with no checks and no conversion between fields. Names not covered by a
 * field go into additionalProperties.
 */
package biz.lanverel.openimagegallery.openclipart.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Payload {
    /**
     * The creation time is kept as the raw string; nothing here parses it.
     */
    private String created;
    private String description;
    private String detailLink;
    private Dimensions dimensions;
    /**
     * The counters and the id are boxed Integers, so they are null until set, and unboxing a null
     * one to int throws NullPointerException.
     */
    private Integer downloadedBy;
    private Integer id;
    private Svg svg;
    private Integer svgFilesize;
    private String tags;
    private String title;
    private Integer totalFavorites;
    private String uploader;
    /**
     * Starts as an empty list. setTags does not touch it, so tags and tagsArray are set
     * independently and can disagree.
     */
    private List<String> tagsArray = new ArrayList();
    private Map<String, Object> additionalProperties = new HashMap();

    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    public String getCreated() {
        return this.created;
    }

    public String getDescription() {
        return this.description;
    }

    public String getDetailLink() {
        return this.detailLink;
    }

    public Dimensions getDimensions() {
        return this.dimensions;
    }

    public Integer getDownloadedBy() {
        return this.downloadedBy;
    }

    public Integer getId() {
        return this.id;
    }

    public Svg getSvg() {
        return this.svg;
    }

    public Integer getSvgFilesize() {
        return this.svgFilesize;
    }

    public String getTags() {
        return this.tags;
    }

    public List<String> getTagsArray() {
        return this.tagsArray;
    }

    public String getTitle() {
        return this.title;
    }

    public Integer getTotalFavorites() {
        return this.totalFavorites;
    }

    public String getUploader() {
        return this.uploader;
    }

    public void setAdditionalProperty(String str, Object obj) {
        this.additionalProperties.put(str, obj);
    }

    public void setCreated(String str) {
        this.created = str;
    }

    public void setDescription(String str) {
        this.description = str;
    }

    public void setDetailLink(String str) {
        this.detailLink = str;
    }

    public void setDimensions(Dimensions dimensions) {
        this.dimensions = dimensions;
    }

    public void setDownloadedBy(Integer num) {
        this.downloadedBy = num;
    }

    public void setId(Integer num) {
        this.id = num;
    }

    public void setSvg(Svg svg) {
        this.svg = svg;
    }

    public void setSvgFilesize(Integer num) {
        this.svgFilesize = num;
    }

    public void setTags(String str) {
        this.tags = str;
    }

    public void setTagsArray(List<String> list) {
        this.tagsArray = list;
    }

    public void setTitle(String str) {
        this.title = str;
    }

    public void setTotalFavorites(Integer num) {
        this.totalFavorites = num;
    }

    public void setUploader(String str) {
        this.uploader = str;
    }
}
