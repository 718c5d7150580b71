/*
 * Receives an HtmlFetchTask result for one audio item and passes it back to the Audio194570
 * activity.
 */
package com.mivorio.dev661033.app662325;

final class Audio194570$16 implements HtmlFetchTask.ResultCallback
{
	final /* synthetic */ Audio194570 activity;
	final /* synthetic */ AudioItem val$item;

	Audio194570$16(Audio194570 pActivity, AudioItem item)
	{
		activity = pActivity;
		val$item = item;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
		Audio194570.access$3100(activity, val$item, shoutcastInfo);
	}

	@Override
	public final void onError(String html, int result)
	{
		// Only result codes -3 and -1 keep the returned HTML in lastBadHtml; every other code
		// returns without recording anything.
		switch (result) {
			case -3:
			case -1:
				break;
			default:
				return;
		}
		activity.lastBadHtml = html;
	}
};
