package com.mivorio.dev661033.app662325;

final class AudioSelectionCallback implements ShoutcastInfoFetcher.ResultCallback {
	final Audio194567 owner;
	final AudioItem item;

	AudioSelectionCallback(final Audio194567 o, final AudioItem i) {
		this.owner = o;
		this.item = i;
	}

	@Override
	public final void onResult(final ShoutcastInfo info) {
		// Forwards the fetched stream info with the item it was requested for.
		Audio194567.access$3100(this.owner, this.item, info);
	}

	@Override
	public final void onError(final String msg, final int code) {
		// Only these two error codes keep their message.
		switch (code) {
			case -3:
				this.owner.errorMessage = msg;
				return;

			case -1:
				this.owner.errorMessage = msg;
				return;
		}
	}
}
