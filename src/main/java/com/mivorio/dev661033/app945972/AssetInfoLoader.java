package com.mivorio.dev661033.app945972;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;

/**
 * Checks that a bundled file's metadata can be read. A file has no SHOUTCAST lines, so the result
 * is AudioResult.empty(), or null when the file can't be read.
 */
public class AssetInfoLoader extends InfoTask<AssetFileDescriptor>
{
    public AssetInfoLoader(Listener listener)
    {
        super(listener);
    }

    @Override
    protected AudioResult doInBackground(AssetFileDescriptor... files)
    {
        AssetFileDescriptor afd = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return AudioResult.empty();
        }
        catch (RuntimeException e)
        {
            return null;
        }
        finally
        {
            release(retriever);
            try
            {
                afd.close();
            }
            catch (IOException ignored)
            {
            }
        }
    }

    static void release(MediaMetadataRetriever retriever)
    {
        try
        {
            retriever.release();
        }
        catch (Exception ignored)
        {
            // release() declares IOException from API 29 on.
        }
    }
}
