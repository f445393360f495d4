package com.belvevio;

final class Audioplayer_1618480264_fee1e274ea$16 implements TrackLookup.Listener {
	final AudioItem item;
	final Audioplayer_1618480264_fee1e274ea audioplayer;
	
	Audioplayer_1618480264_fee1e274ea$16(final Audioplayer_1618480264_fee1e274ea audioplayer, final AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}
	
	@Override
	public final void onResult(final TrackLookupResult results) {
		// Passes the looked-up results for this item on to the player.
		Audioplayer_1618480264_fee1e274ea.access$3300(audioplayer, item, results);
	}
	
	@Override
	public final void onError(final String s, final int errorCode) {
		// Only codes -3 and -1 store the message. Other error codes are ignored.
		switch (errorCode) {
		case -3:
		case -1:
			audioplayer.trackInfoError = s;
			break;
		}
	}
}
