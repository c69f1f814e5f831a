/*
 * Listener for a metadata download tied to one AudioItem: a result is passed with the owner and
 * item to Podcast36452.access$2700, and some errors store their message on the owner.
 */
package com.mivorio.dev661033.app945972;

final class Podcast36452$15
    implements MetadataTask.DownloadListener
{

    @Override
    public final void onResult(AudioResult audioresult)
    {
        Podcast36452.access$2700(owner, item, audioresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the message in lastBadHtml; every other code is ignored.
        if (i == -3 || i == -1)
        {
            owner.lastBadHtml = s;
            return;
        } else
        {
            return;
        }
    }

    Podcast36452$15(Podcast36452 podcast36452, AudioItem audioitem)
    {
        owner = podcast36452;
        item = audioitem;
    }

    final Podcast36452 owner;
    final AudioItem item;
}
