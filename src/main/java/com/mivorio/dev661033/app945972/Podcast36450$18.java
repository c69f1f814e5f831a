/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.mivorio.dev661033.app945972;

import android.widget.Toast;

final class Podcast36450$18 implements Runnable {
    final Podcast36450 podcast;
    
    Podcast36450$18(Podcast36450 podcast2) {
		podcast = podcast2;
	}
    
    @Override
    public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
