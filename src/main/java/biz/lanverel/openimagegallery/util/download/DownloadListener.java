package biz.lanverel.openimagegallery.util.download;

import biz.lanverel.openimagegallery.download.DownloadRequest;

/**
 * Hears how one download request goes. Every call arrives on the main thread.
 */
public interface DownloadListener {
    /**
     * Bytes arrived: total is the expected length (-1 when unknown), downloaded the bytes written so
     * far and progress the percentage.
     */
    void onProgress(DownloadRequest request, long total, long downloaded, int progress);

    void onSuccess(DownloadRequest request);

    /**
     * The download stopped; code is one of the DownloadManager.ERROR_* codes.
     */
    void onFailure(DownloadRequest request, int code, String message);
}
