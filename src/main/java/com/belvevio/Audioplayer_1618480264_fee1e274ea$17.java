package com.belvevio;

final class Audioplayer_1618480264_fee1e274ea$17 implements TrackInfoListener {
	final AudioItem item;
	final Audioplayer_1618480264_fee1e274ea audioplayer;
	
	Audioplayer_1618480264_fee1e274ea$17(final Audioplayer_1618480264_fee1e274ea audioplayer, final AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo result) {
        audioplayer.removeDialog(3);
		Audioplayer_1618480264_fee1e274ea.access$5300(audioplayer);
		audioplayer.infoTitle = item.title;
		if (result != null) {
			audioplayer.infoArtist = result.artist;
			audioplayer.infoAlbum = result.album;
			audioplayer.infoGenre = result.genre;
		}
		else {
			audioplayer.infoArtist = "";
			audioplayer.infoAlbum = "";
			audioplayer.infoGenre = "";
		}
		audioplayer.infoComment = "";
		audioplayer.infoFileName = item.fileName;
		Audioplayer_1618480264_fee1e274ea.access$5100(audioplayer);
		// The flag is set before showDialog(2) so the player already sees the info dialog as
		// shown.
		audioplayer.infoDialogShown = true;
		Audioplayer_1618480264_fee1e274ea.access$5500(audioplayer);
		audioplayer.showDialog(2);
	}
}
