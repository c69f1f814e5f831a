/*
 * Called with track info for one track: closes dialog 3, fills the owner's trackInfo fields, marks
 * them loaded and shows dialog 2. The title and description always come from the track itself, and
 * the Shoutcast field is always cleared.
 */
package com.mivorio.dev661033.app945972;

final class Podcast36448$16 implements InfoListener {
    final Podcast36448 owner;
    final AudioItem track;

    Podcast36448$16(Podcast36448 podcast36448, AudioItem audioItem) {
        this.owner = podcast36448;
        this.track = audioItem;
    }

    @Override
    public final void onInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        Podcast36448.access$4700(this.owner);
        this.owner.trackInfoTitle = this.track.title;
        // A null result leaves artist, album and year blank instead of null.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.track.description;
        Podcast36448.access$4500(this.owner);
        this.owner.trackInfoLoaded = true;
        Podcast36448.access$4900(this.owner);
        this.owner.showDialog(2);
    }
}
