/*
 * Receives the result of an HTML fetch for one item: a parsed ShoutcastInfo is handed to the
 * activity for display, and failure codes -3 and -1 keep the raw HTML in lastBadHtml.
 */
package com.mivorio.dev661033.app662325;

final class Audio194578$16 implements HtmlFetchTask.ResultCallback 
{
	final AudioItem item;
	final Audio194578 audio;
	
	Audio194578$16(Audio194578 audio, AudioItem item) 
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo info)
	{
		audio.showTrackInfo(item, info);
	}
	
	@Override
	public final void onFailure(String htmlResult, int result) 
	{
		// Any other failure code is ignored and leaves lastBadHtml unchanged.
		switch (result) 
		{
			case -3:
			case -1:
				audio.lastBadHtml = htmlResult;
				break;
		}
	}
}
