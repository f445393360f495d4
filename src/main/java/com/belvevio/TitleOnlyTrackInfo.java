/*
 * Runnable that fills the player's track info fields from the AudioItem alone and then opens the
 * track info dialog.
 */
package com.belvevio;

/**
 * Fallback that shows dialog 2 with only title and file name filled in. Artist, album, genre and
 * comment are blanked.
 */
final class TitleOnlyTrackInfo implements Runnable {
	final AudioItem item;
	final Audioplayer_1618480264_fee1e274ea audioplayer;
	
	TitleOnlyTrackInfo(final Audioplayer_1618480264_fee1e274ea audioplayer, final AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}
	
	@Override
	public final void run() {
        // Clears the looking-up dialog, the lookup timeout and the stored lookup error before the
        // fields are filled.
        audioplayer.removeDialog(Audioplayer_1618480264_fee1e274ea.DIALOG_LOOKING_UP);
		audioplayer.removeTrackInfoTimeout();
        audioplayer.clearTrackInfoError();
		audioplayer.infoTitle = item.title;
		audioplayer.infoArtist = "";
		audioplayer.infoAlbum = "";
		audioplayer.infoGenre = "";
		audioplayer.infoComment = "";
		audioplayer.infoFileName = item.fileName;
		audioplayer.updateInfoDialog();
		audioplayer.infoDialogShown = true;
		audioplayer.showDialog(Audioplayer_1618480264_fee1e274ea.DIALOG_TRACK_INFO);
	}
}
