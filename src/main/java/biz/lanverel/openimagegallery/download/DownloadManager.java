package biz.lanverel.openimagegallery.download;

/**
 * Queues HTTP downloads to files and reports their state by id.
 */
public interface DownloadManager {

    int STATUS_PENDING = 1;
    int STATUS_RUNNING = 8;
    int STATUS_SUCCESSFUL = 16;
    int STATUS_FAILED = 32;
    int STATUS_NOT_FOUND = 64;

    int ERROR_FILE_ERROR = 1001;
    int ERROR_UNHANDLED_HTTP_CODE = 1002;
    int ERROR_HTTP_DATA_ERROR = 1004;
    int ERROR_TOO_MANY_REDIRECTS = 1005;

    /**
     * Queues the request and returns its id (1 and up). Throws IllegalArgumentException for a null
     * request or one that is not http/https.
     */
    int enqueue(DownloadRequest request);

    /**
     * Cancels the download; its listener hears nothing more. Returns 1 if the id was known, else 0.
     */
    int remove(int downloadId);

    /**
     * Never null: an unknown or finished id answers STATUS_NOT_FOUND.
     */
    DownloadStatus getStatus(int downloadId);

    class DownloadStatus {
        public int status;
        /** Percent done; after a failure, the error code. */
        public int progress;
        /** Time of the last change, in ms. */
        public long lastUpdated;

        public DownloadStatus(int status, int progress, long lastUpdated) {
            this.status = status;
            this.progress = progress;
            this.lastUpdated = lastUpdated;
        }
    }
}
