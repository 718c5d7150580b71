package com.mivorio.dev661033.app662325;

/**
 * Passes fetched Shoutcast info on to the track info display
 */
final class ShoutcastCallback implements HtmlFetchTask.ResultCallback {
  final Audio194607 audio;
  final AudioItem item;
    
  ShoutcastCallback(Audio194607 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onResult(ShoutcastInfo shoutcastInfo) {
  	audio.startTrackInfoDisplay(item, shoutcastInfo);
  }

  @Override
  public final void onError(String html, int errorCode) {
  	// Keep the html for error codes -3 and -1
  	switch (errorCode) {
  	// For -3 and -1 the returned html is kept on the activity. Other codes are ignored.
  	case -3: // fall-through
  	case -1:
    	audio.lastBadHtml = html;
    	break;
    }
  }

}
