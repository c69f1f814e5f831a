/*
 * Closes dialog 3 and shows a long toast (duration 1 is Toast.LENGTH_LONG) with the track-info
 * failure message.
 */
package com.mivorio.dev661033.app945972;

import android.widget.Toast;

final class Podcast36448$18 implements Runnable {
    final Podcast36448 owner;

    Podcast36448$18(Podcast36448 podcast36448) {
        this.owner = podcast36448;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
