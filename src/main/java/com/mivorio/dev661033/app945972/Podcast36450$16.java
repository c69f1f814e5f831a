/*
 * On receiving track info, removes dialog 3 and stops metadata updates. It then fills the
 * podcast's info fields from the item and the TrackInfo, using empty artist, album and year when
 * info is null. Finally it restarts the scroll and timeout handlers, marks track info as showing,
 * and shows dialog 2.
 */
package com.mivorio.dev661033.app945972;

final class Podcast36450$16 implements InfoListener {
    final Podcast36450 podcast;
	final AudioItem item;
    
    Podcast36450$16(Podcast36450 podcast2, AudioItem item2) {
		podcast = podcast2;
		item = item2;
	}
    
    @Override
    public final void onTrackInfo(com.mivorio.dev661033.app945972.TrackInfo info) {
		podcast.removeDialog(3);
		podcast.cancelUpdateMetadataHandler();
		podcast.infoTitle = item.title;
		if (info != null) {
			podcast.infoArtist = info.artist;
			podcast.infoAlbum = info.album;
			podcast.infoYear = info.year;
		} else {
			podcast.infoArtist = "";
			podcast.infoAlbum = "";
			podcast.infoYear = "";
		}
		podcast.infoShoutcast = "";
		podcast.infoDescription = item.description;
		podcast.scrollInfoHandler();
		podcast.showingTrackInfo = true;
		podcast.metadataTimeoutHandler();
		podcast.showDialog(2);
	}
}
