/*
 * Shows track info for one item from its title and description only, with blank artist, album,
 * year and Shoutcast fields, after removing dialog 3, then opens dialog 2.
 */
package com.mivorio.dev661033.app945972;

final class Podcast36454$17 implements Runnable {
	final Podcast36454 podcast;
	final AudioItem item;
	
	Podcast36454$17(final Podcast36454 podcast, final AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void run() {
		podcast.removeDialog(3);
		podcast.resetTrackInfoState();
		// Here the stored flag is updated before showingTrackInfo is set to true.
		podcast.updateShowingTrackInfoSP();
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.prepareTrackInfoDialog();
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
