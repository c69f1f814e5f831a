package com.mivorio.dev661033.app945972;

import android.media.MediaMetadataRetriever;
import java.util.HashMap;

/**
 * Checks that the metadata of a file on a web server, or on the device, can be read. A file has no
 * SHOUTCAST lines, so the result is AudioResult.empty(), or null when the file can't be read.
 */
public class RemoteInfoLoader extends InfoTask<String>
{
    public RemoteInfoLoader(Listener listener)
    {
        super(listener);
    }

    @Override
    protected AudioResult doInBackground(String... urls)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return AudioResult.empty();
        }
        catch (RuntimeException e)
        {
            return null;
        }
        finally
        {
            AssetInfoLoader.release(retriever);
        }
    }
}
