/*
 * Closes dialog 3 and tells the user that track info could not be fetched.
 */
package com.mivorio.dev661033.app945972;

import android.widget.Toast;

final class Podcast36452$18
    implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    Podcast36452$18(Podcast36452 podcast36452)
    {
        owner = podcast36452;
    }

    final Podcast36452 owner;
}
