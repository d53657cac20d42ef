package biz.lanverel.openimagegallery;

import java.util.Locale;

/**
 * Human-readable durations and sizes for info texts.
 */
public class DimenUtil {

    /**
     * Seconds as days, hours, minutes and seconds, leaving out leading zero units: 90061 gives
     * "1d 1h 1m 1s", 59 gives "59s".
     */
    public static String formatDuration(long seconds) {
        StringBuilder sb = new StringBuilder();
        if (seconds < 0) {
            sb.append('-');
            seconds = -seconds;
        }
        long days = seconds / 86400L;
        long hours = (seconds % 86400L) / 3600L;
        long minutes = (seconds % 3600L) / 60L;
        long secs = seconds % 60L;
        if (days > 0) sb.append(days).append("d ");
        if (days > 0 || hours > 0) sb.append(hours).append("h ");
        if (days > 0 || hours > 0 || minutes > 0) sb.append(minutes).append("m ");
        sb.append(secs).append('s');
        return sb.toString();
    }

    /**
     * Bytes as a value and unit pair, with one decimal in the largest fitting unit: SI units of
     * 1000 ({"1.5", "kB"}) or binary units of 1024 ({"1.5", "KiB"}). Below one unit the plain
     * count is given ({"999", "B"}).
     */
    public static String[] formatSize(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return new String[]{Long.toString(bytes), "B"};
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return new String[]{String.format(Locale.US, "%.1f", bytes / Math.pow(unit, exp)), pre + "B"};
    }
}
