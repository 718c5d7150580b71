package com.mivorio.dev661033.app662325;

/**
 * Forwards Shoutcast info fetched for one item back to its owning activity.
 */
final class TrackInfoCallback implements HtmlFetchTask.ResultCallback
{
	final Audio194639 owner;
	final AudioItem item;

	TrackInfoCallback(Audio194639 owner, AudioItem item)
	{
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo info)
	{
		Audio194639.access$3100(owner, item, info);
	}

	@Override
	public final void onError(String html, int errorCode)
	{
		// The returned HTML is only kept for error codes -3 and -1.
		if (errorCode != -3 && errorCode != -1)
		{
			return;
		}
		owner.lastBadHtml = html;
	}
}
