/*
 * Fills the track info fields from the AudioItem's own title and description, then swaps the
 * loading dialog for the info dialog.
 */
package com.alvifen.baqara;

/**
 * Opens the track info dialog with only the item's title and description.
 */
final class Audio227513_ShowItemInfo implements Runnable {
	final AudioItem item;
	final Audio227513 activity;

	Audio227513_ShowItemInfo(final Audio227513 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Artist, album and year are always blank here, because there is no lookup result.
	 */
	@Override public void run() {
		activity.removeDialog(Audio227513.DIALOG_GETTING_TRACK_INFO);
		// The controls are refreshed right after the reset, so they show the cleared state before
		// the new text is filled in.
		activity.resetTrackInfo();
		activity.updateTrackInfoControls();

		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// The text views are refreshed only after every field has been assigned.
		activity.updateTrackInfoText();

		// The flag is set before showDialog, so it is already true while the dialog is being
		// created.
		activity.showingTrackInfo = true;
		activity.showDialog(Audio227513.DIALOG_TRACK_INFO);
	}
}
