/*
 * Runs downloads on THREAD_COUNT daemon worker threads once start has been called; requests added
 * before then wait in the queue. add gives each request an id, stores it in the map used by query
 * and cancel, and puts it in a priority queue. A worker takes the request, follows redirects by
 * hand, copies the body into the destination file and posts progress, success or failure to the
 * main thread. The posted final call drops the request from the map. Status fields on
 * DownloadRequest are volatile because workers write them and other threads read them.
 */
package biz.lanverel.openimagegallery.download;

import android.os.Handler;
import android.os.Looper;

import biz.lanverel.openimagegallery.download.log.DownloadLogger;
import biz.lanverel.openimagegallery.util.download.DownloadListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The download queue: worker threads take requests by priority, fetch them over HTTP into their
 * destination files and tell the listeners on the main thread. A request is forgotten once its
 * listener has heard the outcome.
 */
public class DownloadManagerCore {

    /**
     * Each worker handles one request at a time, so at most three downloads run at once.
     */
    private static final int THREAD_COUNT = 3;
    /**
     * The counter starts at 0, so five redirect responses are followed and the sixth fails with
     * ERROR_TOO_MANY_REDIRECTS.
     */
    private static final int MAX_REDIRECTS = 5;
    /**
     * The limit applies separately to the connect and to each read, in milliseconds.
     */
    private static final int TIMEOUT_MS = 20000;

    /**
     * The atomic counter gives unique ids starting at 1 even when several threads call add.
     */
    private final AtomicInteger nextId = new AtomicInteger(1);
    /**
     * Holds every request from add until it is cancelled or its final listener call has run; query
     * and cancel look here.
     */
    private final Map<Integer, DownloadRequest> requests = new ConcurrentHashMap<>();
    /**
     * Ordered by DownloadRequest.compareTo, so take returns the highest priority and, within a
     * priority, the lowest id.
     */
    private final PriorityBlockingQueue<DownloadRequest> queue = new PriorityBlockingQueue<>();

    public void start() {
        for (int i = 0; i < THREAD_COUNT; i++) {
            Thread dispatcher = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        try {
                            // Blocks until a request is queued.
                            DownloadRequest request = queue.take();
                            // A request cancelled after a worker took it, but before it started,
                            // is skipped.
                            if (!request.cancelled) {
                                execute(request);
                            }
                        } catch (InterruptedException e) {
                            // Interrupting a worker ends its loop and its thread.
                            return;
                        } catch (RuntimeException e) {
                            // A runtime error in one request is logged and the worker goes on.
                            // That request's listener is never told.
                            DownloadLogger.logDebug("dispatcher: " + e);
                        }
                    }
                }
            }, "DownloadDispatcher-" + i);
            // Daemon threads do not keep the process alive when only they remain.
            dispatcher.setDaemon(true);
            dispatcher.start();
        }
    }

    /**
     * getUri is never null because the DownloadRequest constructor rejects null, so only the
     * scheme needs checking.
     */
    public int add(DownloadRequest request) {
        String scheme = request.getUri().getScheme();
        if (!"http".equals(scheme) && !"https".equals(scheme)) {
            throw new IllegalArgumentException("Can only download HTTP/HTTPS URIs: " + request.getUri());
        }
        // The id is set before the request enters the queue, because compareTo uses it to order
        // requests of equal priority.
        int id = nextId.getAndIncrement();
        request.setId(id);
        request.update(DownloadManager.STATUS_PENDING, 0);
        requests.put(id, request);
        queue.add(request);
        return id;
    }

    public int cancel(int downloadId) {
        // Removing from the map first makes query answer not found at once, and a second cancel of
        // the same id returns 0.
        DownloadRequest request = requests.remove(downloadId);
        if (request == null) {
            return 0;
        }
        // Workers check this flag between reads, and the main-thread post checks it before calling
        // the listener.
        request.cancelled = true;
        // The request is taken out of the queue in case no worker has taken it yet.
        queue.remove(request);
        return 1;
    }

    public DownloadManager.DownloadStatus query(int downloadId) {
        DownloadRequest request = requests.get(downloadId);
        if (request == null) {
            // An unknown, cancelled or finished id gets STATUS_NOT_FOUND, stamped with the current
            // time.
            return new DownloadManager.DownloadStatus(DownloadManager.STATUS_NOT_FOUND, 0, System.currentTimeMillis());
        }
        return new DownloadManager.DownloadStatus(request.status, request.progress, request.lastUpdated);
    }

    private void execute(DownloadRequest request) {
        // Reset to running at 0 percent before the first connection.
        request.update(DownloadManager.STATUS_RUNNING, 0);
        String url = request.getUri().toString();
        HttpURLConnection conn = null;
        try {
            for (int redirects = 0; ; redirects++) {
                conn = (HttpURLConnection) new URL(url).openConnection();
                // Redirects are followed by hand so they can be counted and so a relative Location
                // is resolved against the current URL.
                conn.setInstanceFollowRedirects(false);
                conn.setConnectTimeout(TIMEOUT_MS);
                conn.setReadTimeout(TIMEOUT_MS);
                // The request's headers are added again on every hop of the redirect chain.
                for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                    conn.addRequestProperty(header.getKey(), header.getValue());
                }
                int code = conn.getResponseCode();
                DownloadLogger.logVerbose("request " + request.getId() + ": HTTP " + code + " " + url);
                if (code == HttpURLConnection.HTTP_OK) {
                    transfer(request, conn);
                    return;
                }
                if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
                    if (redirects >= MAX_REDIRECTS) {
                        fail(request, DownloadManager.ERROR_TOO_MANY_REDIRECTS, "Too many redirects, giving up");
                        return;
                    }
                    url = new URL(new URL(url), conn.getHeaderField("Location")).toString();
                    // Each hop's connection is closed before the next one opens; the finally block
                    // closes the last.
                    conn.disconnect();
                    continue;
                }
                // Any other status, for example 404, ends the request with
                // ERROR_UNHANDLED_HTTP_CODE.
                fail(request, DownloadManager.ERROR_UNHANDLED_HTTP_CODE, "Unhandled HTTP response:" + code + " message:" + conn.getResponseMessage());
                return;
            }
        } catch (IOException e) {
            // Connect and read timeouts and malformed URLs are IOExceptions too, so they end here
            // as ERROR_HTTP_DATA_ERROR.
            fail(request, DownloadManager.ERROR_HTTP_DATA_ERROR, "Trouble with the connection: " + e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private void transfer(final DownloadRequest request, HttpURLConnection conn) {
        // The destination must be a Uri whose path is a local file path.
        File target = new File(request.getDestination().getPath());
        if (target.getParentFile() != null) {
            // The result of mkdirs is not checked; a directory that could not be made shows up as
            // ERROR_FILE_ERROR when the stream opens.
            target.getParentFile().mkdirs();
        }
        OutputStream out;
        try {
            out = new FileOutputStream(target);
        } catch (IOException e) {
            fail(request, DownloadManager.ERROR_FILE_ERROR, "Cannot write " + target + ": " + e.getMessage());
            return;
        }
        // getContentLength is -1 when the length is unknown; progress then stays at 0 and the
        // length check below is skipped.
        final long total = conn.getContentLength();
        long done = 0;
        // Starting at -1 means the first chunk always posts progress.
        int lastProgress = -1;
        try {
            InputStream in = conn.getInputStream();
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Cancellation is checked after each read. The partial file is deleted and the
                    // listener hears nothing more.
                    if (request.cancelled) {
                        out.close();
                        target.delete();
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // With total 200000 and done 24576, the progress is 2457600 / 200000 = 12
                    // percent, rounded down by integer division.
                    final int progress = total > 0 ? (int) (done * 100 / total) : 0;
                    request.update(DownloadManager.STATUS_RUNNING, progress);
                    // Status is updated on every chunk, but the listener is posted only when the
                    // whole percent changes, so a known length gives at most 101 progress calls.
                    if (progress != lastProgress) {
                        lastProgress = progress;
                        // done keeps changing on this thread, so the posted call gets its own
                        // final copy.
                        final long downloaded = done;
                        post(request, new Runnable() {
                            @Override
                            public void run() {
                                request.getListener().onProgress(request, total, downloaded, progress);
                            }
                        }, false);
                    }
                }
            } finally {
                in.close();
            }
            out.close();
        } catch (IOException e) {
            // The stream is closed quietly, then the partial file is deleted before the failure is
            // reported.
            try {
                out.close();
            } catch (IOException ignored) {
            }
            target.delete();
            fail(request, DownloadManager.ERROR_HTTP_DATA_ERROR, "Trouble reading the data: " + e);
            return;
        }
        // A body shorter or longer than the announced length counts as a data error and the file
        // is dropped.
        if (total > 0 && done != total) {
            target.delete();
            fail(request, DownloadManager.ERROR_HTTP_DATA_ERROR, "Got " + done + " of " + total + " bytes");
            return;
        }
        // The status is set before the success call is posted, so a query made before that call
        // runs already sees success at 100.
        request.update(DownloadManager.STATUS_SUCCESSFUL, 100);
        post(request, new Runnable() {
            @Override
            public void run() {
                request.getListener().onSuccess(request);
            }
        }, true);
    }

    private void fail(final DownloadRequest request, final int code, final String message) {
        DownloadLogger.logDebug("request " + request.getId() + " failed: " + code + " " + message);
        // After a failure, the progress field holds the error code, as DownloadStatus describes.
        request.update(DownloadManager.STATUS_FAILED, code);
        post(request, new Runnable() {
            @Override
            public void run() {
                request.getListener().onFailure(request, code, message);
            }
        }, true);
    }

    /**
     * Runs the listener call on the main thread unless the request was cancelled; a final call
     * forgets the request afterwards, so later status queries answer not found.
     */
    private void post(final DownloadRequest request, final Runnable call, final boolean last) {
        // The call is handed to the main looper, so listeners always run on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A request cancelled after the call was posted gets no listener call; cancel has
                // already removed it from the map.
                if (request.cancelled) {
                    return;
                }
                DownloadListener listener = request.getListener();
                try {
                    // With no listener the call is skipped, but a final post still forgets the
                    // request.
                    if (listener != null) {
                        call.run();
                    }
                } finally {
                    // In a finally block, so a listener that throws still leaves the request
                    // removed.
                    if (last) {
                        requests.remove(request.getId());
                    }
                }
            }
        });
    }
}
