/*
 * Forwards the results of an HTML fetch for one audio item to the activity: Shoutcast metadata is
 * shown for that item, and a fetched page is stored as lastErrorHtml for certain response codes.
 */
package com.mivorio.dev661033.app662325;

final class ShoutcastCallback implements HtmlFetchTask.ResultCallback
{
	final Audio194590 activity;
	final AudioItem item;
	
	ShoutcastCallback(Audio194590 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onShoutcastInfo(ShoutcastInfo info)
	{
		activity.showShoutcastInfo(item, info);
	}
	
	@Override
	public final void onResponse(String html, int connectionResponseCode)
	{
		// only the codes -3 and -1 keep the returned page
		if (connectionResponseCode != -3 && connectionResponseCode != -1)
			return;
		activity.lastErrorHtml = html;
	}
}
