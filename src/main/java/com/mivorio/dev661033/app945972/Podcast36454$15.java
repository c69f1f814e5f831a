/*
 * Handles a Shoutcast info download for one audio item: a result goes to the podcast to show, and
 * for error codes -3 and -1 the returned HTML is kept in lastBadHtml; other codes are ignored.
 */
package com.mivorio.dev661033.app945972;

final class Podcast36454$15 implements ShoutcastInfoDownloader.DownloadListener {
	final Podcast36454 podcast;
	final AudioItem item;
	
	Podcast36454$15(final Podcast36454 podcast, final AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		podcast.showShoutcastInfo(item, info);
	}
	
	@Override
	public final void onError(String theHtml, int errorCode) {
		switch (errorCode) {
		case -3:
		case -1:
			podcast.lastBadHtml = theHtml;
			break;
		default:
			break;
		}
	}
}
