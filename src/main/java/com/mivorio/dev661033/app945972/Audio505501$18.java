/*
 * Shows dialog 2 for one AudioItem in the Audio505501 activity with only its title and
 * description, leaving artist, album, genre and comment blank, after removing dialog 3.
 */
package com.mivorio.dev661033.app945972;

final class Audio505501$18
implements Runnable {
    final AudioItem item;
    final Audio505501 activity;

    Audio505501$18(Audio505501 audio505501, AudioItem audioItem) {
        this.activity = audio505501;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio505501.access$5300(this.activity);
        // Here access$5500 runs before the fields are filled, not after detailsPending as in the
        // ExpandListener path.
        Audio505501.access$5500(this.activity);
        this.activity.detailsTitle = this.item.title;
        this.activity.detailsArtist = "";
        this.activity.detailsAlbum = "";
        this.activity.detailsGenre = "";
        this.activity.detailsComment = "";
        this.activity.detailsDescription = this.item.description;
        Audio505501.access$5100(this.activity);
        this.activity.detailsPending = true;
        this.activity.showDialog(2);
    }
}
