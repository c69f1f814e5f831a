/*
 * Fills the podcast's track-info fields for one item from a fetched TrackInfo, using empty artist,
 * album and year when it is null, then marks track info as showing, stores that flag and opens
 * dialog 2 after removing dialog 3.
 */
package com.mivorio.dev661033.app945972;

final class Podcast36454$16 implements InfoListener {
	final Podcast36454 podcast;
	final AudioItem item;

	Podcast36454$16(final Podcast36454 podcast, final AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		podcast.removeDialog(3);
		podcast.resetTrackInfoState();
		podcast.trackInfoTitle = item.title;
		if (trackInfo != null) {
			podcast.trackInfoArtist = trackInfo.artist;
			podcast.trackInfoAlbum = trackInfo.album;
			podcast.trackInfoYear = trackInfo.year;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		// Runs only after every field is set, so the dialog is built from the new values.
		podcast.prepareTrackInfoDialog();
		podcast.showingTrackInfo = true;
		podcast.updateShowingTrackInfoSP();
		podcast.showDialog(2);
	}
}
