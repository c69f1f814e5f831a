/*
 * A track-info callback that closes dialog 3, fills the activity's info fields from the item and
 * the returned TrackInfo, marks the info as requested, prefetches tracks and finally shows dialog
 * 2.
 */
package com.mivorio.dev661033.app945972;

final class Audio505491$17
	implements InfoListener
{

	final Audio505491 audio;
	final AudioItem item;

	Audio505491$17(Audio505491 audio505491, AudioItem audioitem)
	{
		audio = audio505491;
		item = audioitem;
	}

	@Override
	public final void onInfo(TrackInfo trackinfo)
	{
		audio.removeDialog(3);
		audio.gCheckPlayback();
		audio.infoTitle = item.title;
		if (trackinfo != null)
		{
			audio.infoArtist = trackinfo.artist;
			audio.infoAlbum = trackinfo.album;
			audio.infoGenre = trackinfo.genre;
		} else
		{
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoGenre = "";
		}
		audio.infoComment = "";
		audio.infoDescription = item.description;
		audio.setImageBitmap();
		audio.trackInfoRequested = true;
		audio.prefetchTracks();
		audio.showDialog(2);
	}
}
