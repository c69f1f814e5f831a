/*
 * Fills the Audio505505 activity's details fields for one AudioItem once track info arrives, then
 * shows dialog 2 in place of dialog 3.
 */
package com.mivorio.dev661033.app945972;

final class Audio505505$17
implements ExpandListener {
    final AudioItem item;
    final Audio505505 activity;

    Audio505505$17(Audio505505 audio505505, AudioItem audioItem) {
        this.activity = audio505505;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audio505505.access$5300(this.activity);
        this.activity.detailsTitle = this.item.title;
        // A null TrackInfo leaves artist, album and genre blank; title and description always come
        // from the item, and the comment is always blank.
        if (trackInfo != null) {
            this.activity.detailsArtist = trackInfo.artist;
            this.activity.detailsAlbum = trackInfo.album;
            this.activity.detailsGenre = trackInfo.genre;
        } else {
            this.activity.detailsArtist = "";
            this.activity.detailsAlbum = "";
            this.activity.detailsGenre = "";
        }
        this.activity.detailsComment = "";
        this.activity.detailsDescription = this.item.description;
        Audio505505.access$5100(this.activity);
        // detailsPending is set true before dialog 2 is shown.
        this.activity.detailsPending = true;
        Audio505505.access$5500(this.activity);
        this.activity.showDialog(2);
    }
}
