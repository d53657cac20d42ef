package biz.lanverel.openimagegallery.openclipart.api;

/**
 * Paging block of an openclipart query: the result count, the page count and the page returned.
 */
public class Info {
    private Integer currentPage;
    private Integer pages;
    private Integer results;

    public Integer getCurrentPage() {
        return this.currentPage;
    }

    public Integer getResults() {
        return this.results;
    }
}
