/*
 * Removes dialog 3 and shows a long toast with unable_to_get_track_info; the duration argument 1
 * is Toast.LENGTH_LONG.
 */
package com.mivorio.dev661033.app945972;

import android.widget.Toast;

final class Audio505505$19
implements Runnable {
    final Audio505505 activity;

    Audio505505$19(Audio505505 audio505505) {
        this.activity = audio505505;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
