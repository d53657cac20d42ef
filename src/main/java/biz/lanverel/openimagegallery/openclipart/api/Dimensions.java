/*
 * Data holder pairing a PngFullLossy and a PngThumb object with a map of extra properties keyed by
 * name; both typed fields stay null until their setters run.
 */
package biz.lanverel.openimagegallery.openclipart.api;

import java.util.HashMap;
import java.util.Map;

public class Dimensions {
    private PngFullLossy pngFullLossy;
    private PngThumb pngThumb;
    /**
     * A repeated key overwrites the earlier value; the getter hands out this same map, not a copy.
     */
    private Map<String, Object> additionalProperties = new HashMap();

    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    public PngFullLossy getPngFullLossy() {
        return this.pngFullLossy;
    }

    public PngThumb getPngThumb() {
        return this.pngThumb;
    }

    public void setAdditionalProperty(String str, Object obj) {
        this.additionalProperties.put(str, obj);
    }

    public void setPngFullLossy(PngFullLossy pngFullLossy) {
        this.pngFullLossy = pngFullLossy;
    }

    public void setPngThumb(PngThumb pngThumb) {
        this.pngThumb = pngThumb;
    }
}
