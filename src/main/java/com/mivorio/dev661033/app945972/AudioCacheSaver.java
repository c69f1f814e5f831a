/*
 * The service runs in the foreground, so the write can finish after the screen goes away. Data
 * goes from the in-memory map held in AudioCacheService's registry to the private file that
 * AudioCacheLoader reads back. write() and foregroundNotification() are shared with
 * AudioCacheUpdater.
 */
package com.mivorio.dev661033.app945972;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.registerCacheMap) to the
 * app-private file of that name. Broadcasts SAVED, ERROR, or CANCELLED when no map is registered.
 */
public class AudioCacheSaver extends IntentService
{
    /**
     * The same key names the file in AudioCacheLoader's requests and in the broadcasts of all
     * three cache services.
     */
    static final String EXTRA_FILENAME = "com.mivorio.dev661033.app945972.extra.FILENAME";

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Started with startForegroundService.
        startForeground(R.id.audio_cache_notification, foregroundNotification(this));
    }

    /** Shown while the saver or the updater writes, on the channel AudioCacheService makes. */
    static Notification foregroundNotification(Context context)
    {
        // The channel id must equal the one AudioCacheService creates; from API 26 on, a
        // notification on an unknown channel is not shown.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // Null when nothing is registered under this name, which ends as CANCELLED without
        // touching the file.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
        String result = "CANCELLED";
        if (cacheMap != null)
        {
            try
            {
                write(this, fileName, cacheMap);
                result = "SAVED";
            }
            catch (IOException e)
            {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        // Unlike the loader, only FILENAME is sent back, not the request's other extras.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.mivorio.dev661033.app945972.AudioCacheSaver.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(EXTRA_FILENAME, fileName));
    }

    static void write(Context context, String fileName, AudioCacheMap cacheMap) throws IOException
    {
        // MODE_PRIVATE replaces any existing file. writeTo copies the entries under the map's
        // lock, so changes made meanwhile don't mix into the file.
        OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try
        {
            cacheMap.writeTo(out);
        }
        finally
        {
            // Closed even when writeTo throws; the file may then hold a partial write, which
            // AudioCacheLoader later reports as ERROR.
            out.close();
        }
    }
}
