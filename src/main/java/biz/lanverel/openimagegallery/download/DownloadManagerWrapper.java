/*
 * Forwards download operations to a DownloadManagerCore that the constructor starts. The
 * constructor also sets DownloadLogger's static flag, so the last wrapper created decides logging
 * for every DownloadLogger caller. The manager counts as released when the delegate is null.
 * remove, enqueue and getStatus then throw IllegalStateException before reaching the core;
 * otherwise they map to cancel, add and query.
 */
package biz.lanverel.openimagegallery.download;

import biz.lanverel.openimagegallery.download.log.DownloadLogger;

public class DownloadManagerWrapper implements DownloadManager {


    private DownloadManagerCore delegate = new DownloadManagerCore();

    /**
     * Creates the manager with verbose logging enabled.
     */
    public DownloadManagerWrapper() {
        this(true);
    }

    /**
     * Creates the manager; verbose logging is enabled when {@code isLoggingEnabled} is true.
     */
    public DownloadManagerWrapper(boolean isLoggingEnabled) {
        // The core is started before the logging flag is set.
        delegate.start();
        setLoggingEnabled(isLoggingEnabled);
    }


    private void checkNotReleased(String message) {
        if (isReleased()) {
            throw new IllegalStateException(message);
        }
    }


    /**
     * The flag is process-wide: a second wrapper created with a different value overrides the
     * first wrapper's setting.
     */
    private static void setLoggingEnabled(boolean flag) {
        DownloadLogger.setEnabled(flag);
    }

    /**
     * Check if this manager has been released.
     *
     * @return true if released, false otherwise.
     */
    public boolean isReleased() {
        return delegate == null;
    }


    @Override
    public int remove(int downloadId) {
        checkNotReleased("cancel(...) called on a released ThinDownloadManagerSingleton.");
        return delegate.cancel(downloadId);
    }

    @Override
    public int enqueue(DownloadRequest request) {
        checkNotReleased("add(...) called on a released ThinDownloadManagerSingleton.");
        // A null request is rejected here, after the release check, so the core's add never
        // receives null.
        if (request == null) {
            throw new IllegalArgumentException("DownloadRequest cannot be null");
        }
        return delegate.add(request);
    }

    @Override
    public DownloadStatus getStatus(int downloadId) {
        checkNotReleased("query(...) called on a released ThinDownloadManagerSingleton.");
        return delegate.query(downloadId);
    }


}
