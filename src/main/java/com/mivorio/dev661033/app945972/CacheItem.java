package com.mivorio.dev661033.app945972;

import android.content.Context;

/**
 * The cache entry of one url: its status, the name of its file in the download folder, whether
 * that file is downloaded and kept, and the stored play progress in ms (-1 for none).
 */
public class CacheItem
{
    public enum CacheStatus
    {
        NONE(R.string.status_none),
        QUEUED(R.string.status_queued),
        READY(R.string.status_ready),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        STREAMING(R.string.status_streaming),
        PLAYING(R.string.status_playing),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error);

        private final int labelId;

        CacheStatus(int labelId)
        {
            this.labelId = labelId;
        }

        public String getLabel(Context context)
        {
            return context.getString(labelId);
        }
    }

    private static final CacheItem EMPTY = new CacheItem();

    public CacheStatus status = CacheStatus.NONE;
    public String fileName = "";
    public boolean saved;
    int progress = -1;

    CacheItem()
    {
    }

    CacheItem(CacheItem from)
    {
        status = from.status;
        fileName = from.fileName;
        saved = from.saved;
        progress = from.progress;
    }

    /** The item of a url the cache holds nothing for. */
    public static CacheItem empty()
    {
        return EMPTY;
    }
}
