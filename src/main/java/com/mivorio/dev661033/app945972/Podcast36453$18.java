/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.mivorio.dev661033.app945972;

import android.widget.Toast;

final class Podcast36453$18 implements Runnable {
	final Podcast36453 podcast;

	Podcast36453$18(Podcast36453 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
