package biz.lanverel.openimagegallery.download.log;

import android.util.Log;

/**
 * Utility class used for log message.
 */
public final class DownloadLogger {

    /**
     * This is false until setEnabled is called, so nothing is logged by default.
     */
    private static boolean enabled;

    private static String TAG = "ThinDownloadManager";

    /**
     * Log verbose message.
     *
     * @param msg the message to log
     * @return int value indicating bytes written.
     */
    public static int logVerbose(String msg) {
        // When logging is disabled, android Log is not called and 0 is returned.
        return (enabled) ? Log.v(TAG, msg) : 0;
    }

    /**
     * Sets flag to log some messages.
     *
     * @param flag whether logging enabled or not.
     */
    public static void setEnabled(boolean flag) {
        enabled = flag;
    }

    /**
     * Log debug message.
     *
     * @param msg the message to log.
     * @return int value indicating bytes written.
     */
    public static int logDebug(String msg) {
        return (enabled) ? Log.d(TAG, msg) : 0;
    }

    /**
     * Log verbose message with given tag.
     *
     * @param tag the tag to attach.
     * @param msg the message to log.
     * @return int value indicating bytes written.
     */
    public static int logVerboseWithTag(String tag, String msg) {
        // This uses the caller's tag in place of the shared TAG and is still gated by the same
        // flag.
        return  (enabled) ? Log.v(tag, msg) : 0;
    }

}
