package com.mivorio.dev661033.app945972;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The playback service, so far only what the playlist managers need: the playback states and the
 * hand-over of a loaded or expanded playlist to the running service.
 */
public class AudioService extends Service
{
    public enum PlaybackState
    {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    private static volatile AudioService running;

    private volatile Playlist playlist;

    /** Called by the playlist managers on their worker thread. Does nothing when no service runs. */
    static void onPlaylistLoaded(Playlist playlist)
    {
        AudioService service = running;
        if (service!=null)
        {
            service.playlist = playlist;
        }
    }

    static void onPlaylistExpanded(Playlist playlist)
    {
        onPlaylistLoaded(playlist);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        running = this;
    }

    @Override
    public void onDestroy()
    {
        running = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
