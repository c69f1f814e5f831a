package com.mivorio.dev661033.app945972;

import android.os.Environment;
import android.webkit.URLUtil;

import com.mivorio.dev661033.app945972.CacheItem.CacheStatus;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The download cache: per url an entry (status, progress in ms, saved flag, file name), the files
 * under one download folder on the app's external files dir. Thread-safe, since the saver reads
 * it on a worker thread. The status listener hears every status change.
 */
public class AudioCacheMap
{
    public interface DeleteListener
    {
        void onDeleteResult(String uri, String path, boolean ok);
    }

    /** Stands for no cache at all. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    volatile CacheListener.StatusListener statusListener;
    volatile DeleteListener deleteListener;

    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

    public AudioCacheMap(DeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
    }

    /** The entry of the url, made on the first write. The caller holds the lock. */
    private CacheItem entry(String uri)
    {
        CacheItem item = items.get(uri);
        if (item == null)
        {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    public synchronized boolean hasEntry(String uri)
    {
        return items.containsKey(uri);
    }

    public synchronized boolean isCached(String uri)
    {
        CacheItem item = items.get(uri);
        return item != null && item.saved;
    }

    public synchronized void setCached(String uri, boolean saved)
    {
        entry(uri).saved = saved;
    }

    public synchronized CacheStatus getStatus(String uri)
    {
        CacheItem item = items.get(uri);
        return item != null ? item.status : CacheStatus.NONE;
    }

    public void setStatus(String uri, CacheStatus status)
    {
        CacheStatus previous;
        synchronized (this)
        {
            CacheItem item = entry(uri);
            previous = item.status;
            item.status = status;
        }
        // Called outside the lock: the listener broadcasts and may call back.
        CacheListener.StatusListener listener = statusListener;
        if (listener != null && status != previous)
        {
            listener.onStatusChanged(uri, status);
        }
    }

    /** A copy of the entry, or CacheItem.empty() for a url without one. */
    public synchronized CacheItem getItem(String uri)
    {
        CacheItem item = items.get(uri);
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    public synchronized int getProgress(String uri)
    {
        CacheItem item = items.get(uri);
        return item != null ? item.progress : -1;
    }

    public synchronized void setProgress(String uri, int progress)
    {
        entry(uri).progress = progress;
    }

    public void setProgress(String uri, int progress, CacheStatus status)
    {
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    /** The path of the url's file, or of a file name, in the download folder; "" when there is none. */
    public String getFilePath(String uriOrName)
    {
        String name;
        synchronized (this)
        {
            CacheItem item = items.get(uriOrName);
            name = item != null ? item.fileName : uriOrName;
        }
        return (name == null || name.length() == 0) ? "" : new File(getFolderPath(), name).getPath();
    }

    /** The app's external files dir for podcasts (Context.getExternalFilesDir on the primary storage). */
    public String getFolderPath()
    {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev661033.app945972/files/" + Environment.DIRECTORY_PODCASTS).getPath();
    }

    /**
     * The same name for the same url: its last path segment, after a hash of the whole url that
     * keeps apart two feeds' "episode.mp3".
     */
    public String createFileName(String uri)
    {
        return Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
    }

    public synchronized void setFileName(String uri, String name)
    {
        entry(uri).fileName = name;
    }

    /** Takes in every entry of the newer map, replacing this map's entry of the same url. */
    public void merge(AudioCacheMap newer)
    {
        Map<String, CacheItem> copies = newer.copyItems();
        synchronized (this)
        {
            items.putAll(copies);
        }
    }

    private synchronized Map<String, CacheItem> copyItems()
    {
        Map<String, CacheItem> copies = new HashMap<String, CacheItem>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            copies.put(entry.getKey(), new CacheItem(entry.getValue()));
        }
        return copies;
    }

    /** Writes every entry (AudioCacheSaver, AudioCacheUpdater). */
    void writeTo(OutputStream stream) throws IOException
    {
        Map<String, CacheItem> copies = copyItems();
        DataOutputStream out = new DataOutputStream(stream);
        out.writeInt(copies.size());
        for (Map.Entry<String, CacheItem> entry : copies.entrySet())
        {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
            out.writeBoolean(item.saved);
            out.writeUTF(item.fileName);
        }
        out.flush();
    }

    /** Reads back what writeTo wrote (AudioCacheLoader, AudioCacheUpdater). */
    synchronized void readFrom(InputStream stream) throws IOException
    {
        DataInputStream in = new DataInputStream(stream);
        for (int count = in.readInt(); count > 0; count--)
        {
            CacheItem item = entry(in.readUTF());
            item.status = CacheStatus.valueOf(in.readUTF());
            item.progress = in.readInt();
            item.saved = in.readBoolean();
            item.fileName = in.readUTF();
        }
    }
}
