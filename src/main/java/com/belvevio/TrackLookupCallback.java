/*
 * Connects a TrackLookup to the player for one AudioItem: a result is passed on together with the
 * item, and some errors leave their message in the player's trackInfoError field.
 */
package com.belvevio;

final class TrackLookupCallback implements TrackLookup.Listener {
	final AudioItem item;
	final Audioplayer_1618480264_fee1e274ea audioplayer;
	
	TrackLookupCallback(final Audioplayer_1618480264_fee1e274ea audioplayer, final AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}
	
	@Override
	public final void onResult(final TrackLookupResult results) {
		// Passes the looked-up results for this item on to the player.
		audioplayer.onTrackLookupResult(item, results);
	}
	
	@Override
	public final void onError(final String message, final int errorCode) {
		// Only ERROR_UNREADABLE and ERROR_FILE_NOT_FOUND store the message. Other error codes are
		// ignored.
		switch (errorCode) {
		case TrackLookup.ERROR_UNREADABLE:
		case TrackLookup.ERROR_FILE_NOT_FOUND:
			// Replaces any message stored earlier.
			audioplayer.trackInfoError = message;
			break;
		}
	}
}
