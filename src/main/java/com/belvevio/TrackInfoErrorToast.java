/*
 * Runnable that takes down the looking-up dialog and shows a long toast saying track info could
 * not be read; it leaves the info fields and the timeout untouched.
 */
package com.belvevio;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
	final Audioplayer_1618480264_fee1e274ea audioplayer;
	
	TrackInfoErrorToast(final Audioplayer_1618480264_fee1e274ea audioplayer) {
		this.audioplayer = audioplayer;
	}
	
	@Override
	public final void run() {
		audioplayer.removeDialog(Audioplayer_1618480264_fee1e274ea.DIALOG_LOOKING_UP);
		Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
