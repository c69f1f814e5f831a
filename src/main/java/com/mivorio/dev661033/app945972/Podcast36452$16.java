/*
 * Fills the owner's track-info fields for one AudioItem when track info arrives, then shows dialog
 * 2 in place of dialog 3.
 */
package com.mivorio.dev661033.app945972;

final class Podcast36452$16
    implements InfoListener
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        // Title and description always come from the item, whether or not track info arrived;
        // shoutcast is always cleared.
        owner.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            // Null track info gives empty strings instead of leaving the values that
            // resetTrackInfo set.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateInfoMenu();
        // The flag is set and the view refreshed only after all fields are filled, so the refresh
        // shows the new values.
        owner.showingTrackInfo = true;
        owner.refreshTrackInfo();
        owner.showDialog(2);
    }

    Podcast36452$16(Podcast36452 podcast36452, AudioItem audioitem)
    {
        owner = podcast36452;
        item = audioitem;
    }

    final Podcast36452 owner;
    final AudioItem item;
}
