/*
 * Holds one DownloadManagerWrapper, created when the class loads and shared through getInstance.
 */
package biz.lanverel.openimagegallery.util;

import biz.lanverel.openimagegallery.download.DownloadManagerWrapper;

public class InstanceHolder {
    private static final DownloadManagerWrapper instance = new DownloadManagerWrapper();

    public static DownloadManagerWrapper getInstance() {
        return instance;
    }
}
