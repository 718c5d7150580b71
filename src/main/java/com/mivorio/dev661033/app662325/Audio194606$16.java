package com.mivorio.dev661033.app662325;

final class Audio194606$16
	implements HtmlFetchTask.ResultCallback {

	final Audio194606 owner;
	final AudioItem item;

	Audio194606$16(Audio194606 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo info) {
		Audio194606.access$3100(owner, item, info);
	}

	@Override
	public final void onError(String url, int statusCode) {
		// Only codes -3 and -1 record the failing URL on the owner; other codes are ignored.
		switch (statusCode) {
		case -3: // fall through
		case -1:
			owner.errorUrl = url;
			break;
		default:
			break;
		}
	}
}
