package com.mivorio.dev661033.app945972;

/**
 * What a list needs from the download cache to show each row: the stored progress and status per url.
 */
public interface CacheListener
{
    int getProgress(String uri);

    CacheItem.CacheStatus getState(String uri);

    interface StatusListener
    {
        void onStatusChanged(String uri, CacheItem.CacheStatus status);
    }
}
