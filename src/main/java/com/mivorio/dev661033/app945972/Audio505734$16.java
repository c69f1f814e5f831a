/*
 * Receives download callbacks for one AudioItem and passes results or error messages on to the
 * outer Audio505734.
 */
package com.mivorio.dev661033.app945972;

final class Audio505734$16 
	implements AudioInfoDownloader.DownloadListener
{	
	
	Audio505734$16(Audio505734 audio505734, AudioItem audioitem)
	{
		outer = audio505734;
		item = audioitem;
	}
	
	@Override
	public final void applyTrackInfo(AudioResult result)
	{
		// Hands the stored item and the result to Audio505734's access$3300.
		Audio505734.access$3300(outer, item, result);
	}

	@Override
	public final void onErrorMessage(String msg, int errorkind)
	{
		// Only error kinds -3 and -1 store the message in errorMessage; any other kind is ignored.
		switch(errorkind)
		{
		case -3: 
			outer.errorMessage = msg;
			break;
		case -1: 
			outer.errorMessage = msg;
			break;
		}
		
	}

	final AudioItem item;
	final Audio505734 outer;
	
	
}
