/*
 * A download callback bound to one Audio505491 and one AudioItem: results go to updateMetadata for
 * that item, and some error codes are recorded.
 */
package com.mivorio.dev661033.app945972;

final class Audio505491$16
	implements AudioDownloader.DownloadListener
{
	final Audio505491 audio;
	final AudioItem item;



	Audio505491$16(Audio505491 audio505491, AudioItem audioitem)
	{
		audio = audio505491;
		item = audioitem;
	}

	@Override
	public final void onResult(AudioResult audioresult)
	{
		audio.updateMetadata(item, audioresult);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Codes -1 and -3 store the message in downloadError; -2 and every other code leave it
		// unchanged.
		switch (i)
		{
		case -2:
		default:
			return;

		case -3:
		case -1:
			audio.downloadError = s;
			break;
		}
	}

}
