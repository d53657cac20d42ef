/*
 * Holds a photo's "html" link from its nested "links" JSON object; null when that key is absent.
 */
package biz.lanverel.openimagegallery.unsplash.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PhotoLinks {

    @Expose
    @SerializedName("html")
    private String html;

    public String getHtml() {
        return html;
    }

}
