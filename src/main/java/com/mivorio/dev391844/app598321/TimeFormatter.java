package com.mivorio.dev391844.app598321;

import android.content.Context;
import android.text.format.Formatter;

/**
 * Formats play times ("m:ss", or "h:mm:ss" from one hour on) and download byte counts.
 */
public class TimeFormatter {
    public static String formatMillis(int millis) {
        return formatSeconds(millis / 1000);
    }

    public static String formatSeconds(int seconds) {
        if (seconds < 0) {
            seconds = 0;
        }
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        int secs = seconds % 60;
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format("%d:%02d", minutes, secs);
    }

    /** Fills a format such as "Downloading %1$s of %2$s" with the two sizes. */
    public static String formatProgress(Context context, long progressBytes, long totalBytes, String format) {
        return String.format(format, Formatter.formatFileSize(context, progressBytes),
                Formatter.formatFileSize(context, totalBytes));
    }

    /** Fills a format such as "Downloading %s" with the size. */
    public static String formatSize(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatFileSize(context, bytes));
    }

    /** Scales a byte count to kilobytes, so that a ProgressBar's int range holds it. */
    public static int toProgressValue(long bytes) {
        return (int) (bytes / 1024);
    }
}
