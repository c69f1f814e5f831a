/*
 * A Runnable that shows dialog 2 with only the item's title and description, with every other info
 * field blank. It closes dialog 3 and prefetches tracks before filling the fields.
 */
package com.mivorio.dev661033.app945972;

final class Audio505491$18
	implements Runnable
{

	final Audio505491 audio;
	final AudioItem item;

	Audio505491$18(Audio505491 audio505491, AudioItem audioitem)
	{
		audio = audio505491;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.gCheckPlayback();
		audio.prefetchTracks();
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoGenre = "";
		audio.infoComment = "";
		audio.infoDescription = item.description;
		audio.setImageBitmap();
		audio.trackInfoRequested = true;
		audio.showDialog(2);
	}
}
