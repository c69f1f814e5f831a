/*
 * Forwards the download result for one AudioItem to Podcast36453, and for error codes -3 and -1
 * keeps the error text in podcast.lastBadHtml; other codes are ignored.
 */
package com.mivorio.dev661033.app945972;

final class Podcast36453$15 implements AudioFetcher.DownloadListener {
	final Podcast36453 podcast;
	final AudioItem item;

	Podcast36453$15(Podcast36453 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onResult(AudioResult result) {
		Podcast36453.access$2700(podcast, item, result);
	}

	@Override
	public final void onError(String error, int error_code) {
		switch (error_code) {
		case -3:
		case -1:
			podcast.lastBadHtml = error;
			break;
		}
	}
}
