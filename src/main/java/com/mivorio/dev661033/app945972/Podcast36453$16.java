/*
 * When track details arrive, closes dialog 3, fills Podcast36453's track-info fields and shows
 * dialog 2. A null track blanks artist, album and year. The title and description always come from
 * the AudioItem, and trackInfoShoutcast is always cleared.
 */
package com.mivorio.dev661033.app945972;

final class Podcast36453$16 implements InfoListener {
	final Podcast36453 podcast;
	final AudioItem item;

	Podcast36453$16(Podcast36453 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo track) {
		podcast.removeDialog(3);
		Podcast36453.access$4700(podcast);
		podcast.trackInfoTitle = item.title;
		if (track != null) {
			podcast.trackInfoArtist = track.artist;
			podcast.trackInfoAlbum = track.album;
			podcast.trackInfoYear = track.year;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		Podcast36453.access$4500(podcast);
		podcast.showingTrackInfo = true;
		Podcast36453.access$4900(podcast);
		podcast.showDialog(2);
	}
}
