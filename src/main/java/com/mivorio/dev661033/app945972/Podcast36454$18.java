/*
 * Removes dialog 3 and shows a long toast saying track info could not be retrieved.
 */
package com.mivorio.dev661033.app945972;

import android.widget.Toast;

final class Podcast36454$18 implements Runnable {
	final Podcast36454 podcast;

	Podcast36454$18(final Podcast36454 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
