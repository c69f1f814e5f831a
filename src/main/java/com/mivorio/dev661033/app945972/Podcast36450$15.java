/*
 * Metadata listener for one item: a successful load passes the info to the podcast's
 * showTrackInfo. A cancel with reason -3 or -1 keeps the bad HTML in the podcast's lastBadHtml
 * field.
 */
package com.mivorio.dev661033.app945972;

final class Podcast36450$15 implements com.mivorio.dev661033.app945972.MetadataTask.LoadListener {
    final Podcast36450 podcast;
	final AudioItem item;
    
    Podcast36450$15(Podcast36450 podcast2, AudioItem item) {
		podcast = podcast2;
		this.item = item;
	}
    
    @Override
    public final void onLoaded(ShoutcastInfo info) {
		podcast.showTrackInfo(item, info);
	}
    
    @Override
    public final void onCancelled(String badHtml, int cancelReason) {
		if (cancelReason == -3 ||
				cancelReason == -1) {
			podcast.lastBadHtml = badHtml;
		}
	}
}
