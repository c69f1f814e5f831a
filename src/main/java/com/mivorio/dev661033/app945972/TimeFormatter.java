package com.mivorio.dev661033.app945972;

import android.content.Context;
import android.text.format.Formatter;
import java.util.Locale;

/**
 * Playback times as "m:ss" and download sizes for the status text and progress bar.
 */
public final class TimeFormatter
{
    public static String formatMillis(int ms)
    {
        return formatSeconds(ms/1000);
    }

    public static String formatSeconds(int s)
    {
        return String.format(Locale.US, "%d:%02d", s/60, s%60);
    }

    /**
     * Fills a template such as R.string.downloading_x_of_y_bytesize with both sizes.
     */
    public static String formatDownloadProgress(Context context, long done, long total, String template)
    {
        return String.format(template, Formatter.formatFileSize(context, done), Formatter.formatFileSize(context, total));
    }

    public static String formatBytes(Context context, long done, String template)
    {
        return String.format(template, Formatter.formatFileSize(context, done));
    }

    /**
     * Bytes in KiB for a ProgressBar: progress and max take the same scale, so their ratio holds.
     */
    public static int toProgressUnits(long bytes)
    {
        return (int)(bytes/1024);
    }
}
