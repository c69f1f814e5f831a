/*
 * Fills the owner's trackInfo fields from the track alone, with no fetched metadata: artist,
 * album, year and Shoutcast are blank. It then marks them loaded and shows dialog 2. Unlike the
 * InfoListener path, access$4900 runs here before the fields are set.
 */
package com.mivorio.dev661033.app945972;

final class Podcast36448$17 implements Runnable {
    final Podcast36448 owner;
    final AudioItem track;

    Podcast36448$17(Podcast36448 podcast36448, AudioItem audioItem) {
        this.owner = podcast36448;
        this.track = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Podcast36448.access$4700(this.owner);
        Podcast36448.access$4900(this.owner);
        this.owner.trackInfoTitle = this.track.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.track.description;
        Podcast36448.access$4500(this.owner);
        this.owner.trackInfoLoaded = true;
        this.owner.showDialog(2);
    }
}
