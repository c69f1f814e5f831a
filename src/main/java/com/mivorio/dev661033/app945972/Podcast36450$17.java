/*
 * Shows track info for an item without TrackInfo data. It removes dialog 3, stops metadata
 * updates, starts the timeout handler, blanks artist, album, year and shoutcast, takes title and
 * description from the item, then shows dialog 2.
 */
package com.mivorio.dev661033.app945972;

final class Podcast36450$17 implements Runnable {
    final Podcast36450 podcast;
	final AudioItem item;
    
    Podcast36450$17(Podcast36450 podcast2, AudioItem item2) {
		podcast = podcast2;
		item = item2;
	}
    
    @Override
    public final void run() {
		podcast.removeDialog(3);
		podcast.cancelUpdateMetadataHandler();
		podcast.metadataTimeoutHandler();
		podcast.infoTitle = item.title;
		podcast.infoArtist = "";
		podcast.infoAlbum = "";
		podcast.infoYear = "";
		podcast.infoShoutcast = "";
		podcast.infoDescription = item.description;
		podcast.scrollInfoHandler();
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
