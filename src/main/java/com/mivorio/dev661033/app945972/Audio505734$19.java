/*
 * Runnable that removes dialog 3 from the outer Audio505734 and shows a long toast saying track
 * info could not be got.
 */
package com.mivorio.dev661033.app945972;

import android.widget.Toast;

final class Audio505734$19 implements Runnable
{
	
	Audio505734$19(Audio505734 audio505734)
	{
		outer = audio505734;
	}
	
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, com.mivorio.dev661033.app945972.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio505734 outer;
	
}
