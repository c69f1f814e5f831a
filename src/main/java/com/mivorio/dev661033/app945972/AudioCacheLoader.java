/*
 * Each request runs on the IntentService worker thread, one at a time. Other components see the
 * map only through AudioCacheService's registry and the local broadcast. read() is also used by
 * AudioCacheUpdater to fill a map it made itself.
 */
package com.mivorio.dev661033.app945972;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app-private cache file FILENAME into a new cache map and registers it under that name
 * (AudioCacheService.registerCacheMap) before broadcasting LOADED; else FILE_NOT_FOUND or ERROR.
 * The broadcast carries the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        // The name resolves in the app's private files dir, where AudioCacheSaver.write creates
        // the file with openFileOutput.
        File file = getFileStreamPath(fileName);
        String result = "FILE_NOT_FOUND";
        if (file.exists())
        {
            try
            {
                // The map is registered only after a full read, so a failed read never replaces an
                // already registered map.
                AudioCacheMap cacheMap = new AudioCacheMap(null);
                read(file, cacheMap);
                AudioCacheService.registerCacheMap(fileName, cacheMap);
                result = "LOADED";
            }
            catch (IOException | IllegalArgumentException e)
            {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.mivorio.dev661033.app945972.AudioCacheLoader.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtras(intent));
    }

    static void read(File file, AudioCacheMap cacheMap) throws IOException
    {
        // A truncated file ends in an EOFException, which is an IOException, so the caller reports
        // ERROR.
        InputStream in = new FileInputStream(file);
        try
        {
            cacheMap.readFrom(in);
        }
        finally
        {
            in.close();
        }
    }
}
