/*
 * Shows track info built only from the item's title and description, with the other fields empty,
 * swapping dialog 3 for dialog 2.
 */
package com.mivorio.dev661033.app945972;

final class Podcast36452$17
    implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        // The refresh runs right after the reset and before the fields below are set; the values
        // are shown later through dialog 2.
        owner.refreshTrackInfo();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateInfoMenu();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Podcast36452$17(Podcast36452 podcast36452, AudioItem audioitem)
    {
        owner = podcast36452;
        item = audioitem;
    }

    final Podcast36452 owner;
    final AudioItem item;
}
