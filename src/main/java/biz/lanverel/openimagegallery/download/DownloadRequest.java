/*
 * Describes one download. Callers build it with chainable setters before handing it to the
 * manager. The manager assigns the id through the package-private setter and then updates status,
 * progress, time and the cancel flag. compareTo orders the manager's priority queue.
 */
package biz.lanverel.openimagegallery.download;

import android.net.Uri;

import biz.lanverel.openimagegallery.util.download.DownloadListener;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One file to fetch: source Uri, destination file Uri, extra headers, priority and listener.
 */
public class DownloadRequest implements Comparable<DownloadRequest> {

    /**
     * Declared from lowest to highest; compareTo uses the ordinal, so reordering these changes
     * which requests run first.
     */
    public enum Priority {
        LOW,
        NORMAL,
        HIGH,
        IMMEDIATE
    }

    private final Uri uri;
    private Uri destination;
    /**
     * A request with no priority set counts as NORMAL.
     */
    private Priority priority = Priority.NORMAL;
    private DownloadListener listener;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private int id;
    /**
     * Written by worker threads and read by query callers and the main thread, hence volatile;
     * package-private so DownloadManagerCore can reach them.
     */
    volatile int status = DownloadManager.STATUS_PENDING;
    volatile int progress;
    volatile long lastUpdated = System.currentTimeMillis();
    volatile boolean cancelled;

    public DownloadRequest(Uri uri) {
        // Rejecting null here lets DownloadManagerCore.add read the scheme without a null check.
        if (uri == null) {
            throw new NullPointerException("uri");
        }
        this.uri = uri;
    }

    public DownloadRequest setDestination(Uri destination) {
        this.destination = destination;
        return this;
    }

    public DownloadRequest setPriority(Priority priority) {
        this.priority = priority;
        return this;
    }

    public DownloadRequest setListener(DownloadListener listener) {
        this.listener = listener;
        return this;
    }

    public DownloadRequest addHeader(String name, String value) {
        headers.put(name, value);
        return this;
    }

    public int getId() {
        return id;
    }

    /**
     * Package-private so only the manager assigns ids; a request that was never added keeps id 0.
     */
    void setId(int id) {
        this.id = id;
    }

    Uri getUri() {
        return uri;
    }

    Uri getDestination() {
        return destination;
    }

    Map<String, String> getHeaders() {
        return headers;
    }

    DownloadListener getListener() {
        return listener;
    }

    /**
     * Every status or progress change also records the time, which query returns as lastUpdated.
     */
    void update(int status, int progress) {
        this.status = status;
        this.progress = progress;
        this.lastUpdated = System.currentTimeMillis();
    }

    /**
     * Higher priority first, then the order of queueing.
     */
    @Override
    public int compareTo(DownloadRequest other) {
        if (priority != other.priority) {
            // Compares other against this, so the higher ordinal sorts first: HIGH (2) against
            // NORMAL (1) gives 1 - 2 = -1, and HIGH is taken first.
            return other.priority.ordinal() - priority.ordinal();
        }
        // Equal priorities run in id order: id 3 against id 7 gives -4, so 3 goes first.
        return id - other.id;
    }
}
