/*
 * Clock texts are built from whole seconds, and formatDuration shows an hours field only when
 * there is at least one hour. Sizes go through the platform Formatter, so their units follow the
 * device locale.
 */
package com.ixlerel.dev14624.app1071807;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Texts of the players: positions and durations as a clock ("m:ss", "h:mm:ss"), download sizes, and byte
 * counts brought into the int range of a progress bar.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** A position in milliseconds; a negative one shows as 0:00. */
    public static String formatPosition(int millis) {
        // A position is cut to seconds, not rounded: 2500 ms gives 2 s and so "0:02", and 59999 ms
        // gives "0:59".
        return formatDuration(Math.max(0, millis) / 1000);
    }

    public static String formatDuration(int seconds) {
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        // 3725 s is 1 h, 2 min and 5 s, giving "1:02:05", while 125 s gives "2:05". Locale.US
        // keeps the digits Latin.
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60)
                : String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }

    /** The format (two %s: done, total) filled with the two sizes, e.g. "1.2 MB", "3.4 MB". */
    public static String formatProgress(Context context, long doneBytes, long totalBytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, doneBytes),
                Formatter.formatShortFileSize(context, totalBytes));
    }

    /** The format (one %s: done) filled with the size. */
    public static String formatSizeProgress(Context context, long doneBytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, doneBytes));
    }

    /** Bytes in kibibytes, so the downloaded and the total bytes keep their ratio. */
    public static int scaleBytes(long bytes) {
        // Integer division drops the remainder. For example, 3 GiB (3221225472 bytes, past
        // Integer.MAX_VALUE) gives 3145728.
        return (int) (bytes / 1024);
    }
}
