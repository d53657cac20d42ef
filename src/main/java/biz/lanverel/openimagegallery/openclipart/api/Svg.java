/*
 * Data holder for the links of one image: the SVG url plus three PNG variants (2400px, full lossy
 * and thumbnail), each a plain string, along with a map of extra properties. Setters store values
 * as given, so a getter returns null for any link never set.
 */
package biz.lanverel.openimagegallery.openclipart.api;

import java.util.HashMap;
import java.util.Map;

public class Svg {
    private String png2400px;
    private String pngFullLossy;
    private String pngThumb;
    private String url;
    /**
     * getAdditionalProperties returns this map itself, so callers can change it.
     */
    private Map<String, Object> additionalProperties = new HashMap();

    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    public String getPng2400px() {
        return this.png2400px;
    }

    public String getPngFullLossy() {
        return this.pngFullLossy;
    }

    public String getPngThumb() {
        return this.pngThumb;
    }

    public String getUrl() {
        return this.url;
    }

    public void setAdditionalProperty(String str, Object obj) {
        this.additionalProperties.put(str, obj);
    }

    public void setPng2400px(String str) {
        this.png2400px = str;
    }

    public void setPngFullLossy(String str) {
        this.pngFullLossy = str;
    }

    public void setPngThumb(String str) {
        this.pngThumb = str;
    }

    public void setUrl(String str) {
        this.url = str;
    }
}
