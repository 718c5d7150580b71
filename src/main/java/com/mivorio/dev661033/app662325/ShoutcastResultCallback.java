package com.mivorio.dev661033.app662325;

final class ShoutcastResultCallback implements Callbacks.ResultCallback {

	/**
	 * The object we're calling to show the result and to keep the error text
	 */
	final Audio194601 outer;

	/**
	 * The item the result belongs to
	 */
	final AudioItem item;
	
	/**
	 * @param outer The object we're calling to show the result
	 * @param item The item the result belongs to
	 */
	ShoutcastResultCallback(Audio194601 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	/**
	 * @param result the result of the query
	 */
	@Override
	public final void onResult( PlaylistResult result) {
		// Hands every result to the outer object along with the item this callback was created
		// for.
		outer.showTrackInfo(item, result);
	}

	/**
	 * @param message the text that came with the error
	 * @param exceptionType the error code
	 */
	@Override
	public final void onError(String message, int exceptionType)
    {
        // Only these two error codes keep the text
        if (exceptionType != -3 && exceptionType != -1) {
            return;
        }
        outer.lastBadHtml = message;
    }
	
}
