package com.belvevio;

/**
 * Fallback that shows dialog 2 with only title and file name filled in. Artist, album, genre and
 * comment are blanked.
 */
final class Audioplayer_1618480264_fee1e274ea$18 implements Runnable {
	final AudioItem item;
	final Audioplayer_1618480264_fee1e274ea audioplayer;
	
	Audioplayer_1618480264_fee1e274ea$18(final Audioplayer_1618480264_fee1e274ea audioplayer, final AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}
	
	@Override
	public final void run() {
        audioplayer.removeDialog(3);
		Audioplayer_1618480264_fee1e274ea.access$5300(audioplayer);
        Audioplayer_1618480264_fee1e274ea.access$5500(audioplayer);
		audioplayer.infoTitle = item.title;
		audioplayer.infoArtist = "";
		audioplayer.infoAlbum = "";
		audioplayer.infoGenre = "";
		audioplayer.infoComment = "";
		audioplayer.infoFileName = item.fileName;
		Audioplayer_1618480264_fee1e274ea.access$5100(audioplayer);
		audioplayer.infoDialogShown = true;
		audioplayer.showDialog(2);
	}
}
