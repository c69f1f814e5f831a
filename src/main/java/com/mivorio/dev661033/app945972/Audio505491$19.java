/*
 * A Runnable that closes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev661033.app945972;

import android.widget.Toast;

final class Audio505491$19
	implements Runnable
{

	final Audio505491 audio;

	Audio505491$19(Audio505491 audio505491)
	{
		audio = audio505491;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
