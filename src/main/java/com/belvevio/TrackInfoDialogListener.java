/*
 * Shows one AudioItem's lookup outcome: the item supplies the title and file name, the TrackInfo
 * supplies artist, album and genre, and the comment is always blank. The fields are filled and the
 * dialog updated before the dialog is shown.
 */
package com.belvevio;

final class TrackInfoDialogListener implements TrackInfoListener {
	final AudioItem item;
	final Audioplayer_1618480264_fee1e274ea audioplayer;
	
	TrackInfoDialogListener(final Audioplayer_1618480264_fee1e274ea audioplayer, final AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo result) {
        audioplayer.removeDialog(Audioplayer_1618480264_fee1e274ea.DIALOG_LOOKING_UP);
		audioplayer.removeTrackInfoTimeout();
		audioplayer.infoTitle = item.title;
		// A null result blanks all three tags; a non-null one is copied as is, so single tags may
		// still be null.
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
		audioplayer.updateInfoDialog();
		// The flag is set before showDialog so the player already sees the info dialog as shown.
		audioplayer.infoDialogShown = true;
		audioplayer.clearTrackInfoError();
		audioplayer.showDialog(Audioplayer_1618480264_fee1e274ea.DIALOG_TRACK_INFO);
	}
}
