/*
 * A fetch callback that hands a received ShoutcastInfo for one item to the owning Audio194612; on
 * error codes -3 or -1 it keeps the returned html in lastErrorHtml and ignores every other code.
 */
package com.mivorio.dev661033.app662325;

final class Audio194612$16
implements com.mivorio.dev661033.app662325.HtmlFetchTask.ResultCallback
{

	final Audio194612 audio;

	final AudioItem item;

	Audio194612$16(Audio194612 owner, AudioItem audioItem)
	{
		audio = owner;
		item = audioItem;
	}

	@Override
	public final void onResult(ShoutcastInfo info)
	{
		audio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String html, int code)
	{
		if (code == -3 || code == -1)
		{
			audio.lastErrorHtml = html;
			return;
		} else
		{
			return;
		}
	}
}
