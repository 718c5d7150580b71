package com.mivorio.dev661033.app662325;

final class ShoutcastCallback implements HtmlFetchTask.ResultCallback
{
	ShoutcastCallback(Audio194618 c, AudioItem i)
	{
 		 owner = c;
 		 item = i;
	}
	
	@Override
	public final void onError(String url, int i)
	{
		// remember the URL for these two result codes
		if(i == -3 ||
		   i == -1) {
			 owner.lastBadHtml = url;
		}
	}

	@Override
	public final void onResult(ShoutcastInfo result)
	{
		// The result is handed to owner together with the item it was requested for.
		Audio194618.access$3100(owner, item, result);
	}
	
	final Audio194618 owner;
	final AudioItem item;
}
