/*
 * Receives a track lookup result for one AudioItem and turns it into the track info dialog on
 * Audio227513, after closing the loading dialog. The title and description always come from the
 * item itself; only the artist, album and year come from the lookup.
 */
package com.alvifen.baqara;

final class Audio227513_TrackLookupHandler implements TrackLookupListener {
	final AudioItem item;
	final Audio227513 activity;

	Audio227513_TrackLookupHandler(final Audio227513 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override public void onTrackFound(final TrackDetails track) {
		activity.removeDialog(Audio227513.DIALOG_GETTING_TRACK_INFO);
		activity.resetTrackInfo();

		activity.trackInfoTitle = item.title;
		// A null track still opens the dialog, with artist, album and year blanked.
		if( track != null ) {
			activity.trackInfoArtist = track.artist;
			activity.trackInfoAlbum = track.album;
			activity.trackInfoYear = track.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// trackInfoShoutcast is always cleared on this path.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoText();

		// The flag is set before the controls update, and both happen before the dialog is shown.
		activity.showingTrackInfo = true;
		activity.updateTrackInfoControls();
		activity.showDialog(Audio227513.DIALOG_TRACK_INFO);
	}
}
