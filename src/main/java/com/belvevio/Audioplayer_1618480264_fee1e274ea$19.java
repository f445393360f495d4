package com.belvevio;

import android.widget.Toast;

final class Audioplayer_1618480264_fee1e274ea$19 implements Runnable {
	final Audioplayer_1618480264_fee1e274ea audioplayer;
	
	Audioplayer_1618480264_fee1e274ea$19(final Audioplayer_1618480264_fee1e274ea audioplayer) {
		this.audioplayer = audioplayer;
	}
	
	@Override
	public final void run() {
		audioplayer.removeDialog(3);
		Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
