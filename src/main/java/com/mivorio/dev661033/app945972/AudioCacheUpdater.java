package com.mivorio.dev661033.app945972;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev661033.app945972.CacheItem.CacheStatus;

import java.io.File;
import java.io.IOException;

/**
 * Marks a finished download (KEY: its url, PATH: its file) in the cache file AUDIO_CACHE_FILENAME,
 * which is not the selected one, and writes that file back. Broadcasts SAVED or ERROR with the
 * request's extras.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Started with startForegroundService.
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.AUDIO_CACHE_FILENAME");
        String fromUri = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.PATH");
        String result = "SAVED";
        try
        {
            // A cache loaded earlier is updated in memory too; else its file is read, if any.
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
            if (cacheMap == null)
            {
                cacheMap = new AudioCacheMap(null);
                File file = getFileStreamPath(fileName);
                if (file.exists())
                {
                    AudioCacheLoader.read(file, cacheMap);
                }
            }
            cacheMap.setFileName(fromUri, new File(path).getName());
            cacheMap.setCached(fromUri, true);
            cacheMap.setStatus(fromUri, CacheStatus.DOWNLOADED);
            AudioCacheSaver.write(this, fileName, cacheMap);
        }
        catch (IOException | IllegalArgumentException e)
        {
            e.printStackTrace();
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.mivorio.dev661033.app945972.AudioCacheUpdater.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtras(intent));
    }
}
