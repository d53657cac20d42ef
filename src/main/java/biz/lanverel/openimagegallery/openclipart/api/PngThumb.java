package biz.lanverel.openimagegallery.openclipart.api;

/**
 * Pixel size of one png variant of a clip.
 */
public class PngThumb {
    private Integer height;
    private Integer width;

    public Integer getHeight() {
        return this.height;
    }

    public Integer getWidth() {
        return this.width;
    }
}
