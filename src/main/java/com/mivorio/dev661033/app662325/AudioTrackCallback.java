package com.mivorio.dev661033.app662325;

/**
 * Forwards an HTML fetch result for the selected item to the player.
 */
final class AudioTrackCallback
implements
HtmlFetchTask.ResultCallback
{
	final Audio194637 audioPlayer;
	final AudioItem selectedItem;

	AudioTrackCallback (Audio194637 audioPlayer, AudioItem selectedItem) {
		this.audioPlayer = audioPlayer;
		this.selectedItem = selectedItem;
	}

	@Override
	public final void onShoutcastInfo (ShoutcastInfo info) {
		audioPlayer.showTrackInfo(selectedItem, info);
	}

	@Override
	public final void onHtmlResult (String result, int code) {
		// Only these result codes keep the returned text.
		switch (code) {
			// Any other code leaves the last stored error text unchanged.
			case -3 :
			case -1 :
				audioPlayer.lastErrorHtml = result;
		}
	}
}
