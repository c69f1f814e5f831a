/*
 * Handles track info for one AudioItem: it removes dialog 3, fills the outer Audio505734's title,
 * artist, album and url fields, marks the info ready and shows dialog 2.
 */
package com.mivorio.dev661033.app945972;

final class Audio505734$17
	implements InfoListener
{
	Audio505734$17(Audio505734 audio505734, AudioItem audioitem)
	{
		outer = audio505734;
		item = audioitem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		outer.removeDialog(3);
		Audio505734.access$5300(outer);
		outer.itemTitle = item.title;
		// A null trackInfo still shows dialog 2, with the three tag fields set to empty strings.
		if(trackInfo != null)
		{
			outer.title = trackInfo.title;
			outer.artist = trackInfo.artist;
			outer.album = trackInfo.album;
		} else
		{
			outer.title = "";
			outer.artist = "";
			outer.album = "";
		}
		outer.comment = "";
		outer.itemUrl = item.url;
		Audio505734.access$5100(outer);
		
		// Set only after every field above is filled, before access$5500 runs and dialog 2 is
		// shown.
		outer.infoReady = true;
		Audio505734.access$5500(outer);
		outer.showDialog(2);
		
	}

	final AudioItem item;
	final Audio505734 outer;
	
}
