package com.LanmeRo.Best;

import android.content.Context;
import android.text.format.Formatter;
import java.util.Locale;

/** Formats playback times ("m:ss", "h:mm:ss") and download sizes for the screens. */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** A position or duration in milliseconds as "m:ss", or "h:mm:ss" from one hour. */
    public static String formatTime(long millis) {
        long seconds = Math.max(0, millis) / 1000;
        long hours = seconds / 3600;
        long minutes = (seconds / 60) % 60;
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }

    /** A duration in seconds, formatted as formatTime does. */
    public static String formatDuration(int seconds) {
        return formatTime(seconds * 1000L);
    }

    /** Bytes as an int for a ProgressBar (kilobytes); progress and max must both pass through it. */
    public static int toProgressValue(long bytes) {
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0, bytes) / 1024);
    }

    /** The template (two %s: done, total) filled with the two sizes. */
    public static String formatProgress(Context context, long bytesDone, long bytesTotal, String template) {
        return String.format(template, Formatter.formatShortFileSize(context, bytesDone),
                Formatter.formatShortFileSize(context, bytesTotal));
    }

    /** The template (one %s) filled with the size. */
    public static String formatByteCount(Context context, long bytes, String template) {
        return String.format(template, Formatter.formatShortFileSize(context, bytes));
    }
}
