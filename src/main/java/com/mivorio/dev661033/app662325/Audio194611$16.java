/*
 * Result callback for an HtmlFetchTask tied to one AudioItem: a result is passed with that item to
 * Audio194611.access$3100, and an error message is kept in outer.lastErrorHtml only for codes -3
 * and -1.
 */
package com.mivorio.dev661033.app662325;

final class Audio194611$16 implements HtmlFetchTask.ResultCallback
{
	final Audio194611 outer;
	final AudioItem item;

	Audio194611$16(final Audio194611 outer, final AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(final ShoutcastInfo info)
	{
		Audio194611.access$3100(this.outer, this.item, info);
	}

	@Override
	public final void onError(final String s, final int n)
	{
		if (n != -3 && n != -1)
		{
			return;
		}
		this.outer.lastErrorHtml = s;
	}
}
