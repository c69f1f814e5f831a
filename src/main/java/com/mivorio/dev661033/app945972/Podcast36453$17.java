/*
 * Shows dialog 2 for an AudioItem without fetched details. It removes dialog 3, leaves artist,
 * album, year and shoutcast blank, and takes the title and description from the item. Unlike
 * Podcast36453$16, it calls access$4900 before the fields are filled.
 */
package com.mivorio.dev661033.app945972;

final class Podcast36453$17 implements Runnable {
	final Podcast36453 podcast;
	final AudioItem item;

	Podcast36453$17(Podcast36453 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Podcast36453.access$4700(podcast);
		Podcast36453.access$4900(podcast);
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		Podcast36453.access$4500(podcast);
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
