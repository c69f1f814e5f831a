/*
 * Runnable that fills the outer Audio505734's fields for one AudioItem with empty tags and shows
 * dialog 2, with no track info used.
 */
package com.mivorio.dev661033.app945972;

final class Audio505734$18
	implements Runnable 
{
	
	Audio505734$18(Audio505734 audio505734, AudioItem audioitem)
	{
		outer = audio505734;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Audio505734.access$5300(outer);
		// Here access$5500 runs before the fields are set and infoReady becomes true.
		Audio505734.access$5500(outer);
		outer.itemTitle = item.title;
		outer.title = "";
		outer.artist = "";
		outer.album = "";
		outer.comment = "";
		outer.itemUrl = item.url;
		Audio505734.access$5100(outer);
		outer.infoReady = true;
		outer.showDialog(2);
		
	}

	final AudioItem item;
	final Audio505734 outer;
	
}
