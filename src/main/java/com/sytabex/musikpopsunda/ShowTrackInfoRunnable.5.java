/*
 * Fills the activity's track info fields from the item alone and shows the track info dialog,
 * leaving every field the item doesn't carry blank.
 */
package com.sytabex.musikpopsunda;

/**
 * Shows the track info dialog with only the title and description of the item.
 *
 */
final class ShowTrackInfoRunnable implements Runnable {
    final Audio272211 activity;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio272211 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

    @Override
	public final void run() {
		this.activity.removeDialog(3);

        Audio272211.stopRefreshSpinner(this.activity);

        // Runs before any field is assigned here, whereas the loaded callback calls it after
        // binding.
        Audio272211.resetTrackInfoState(this.activity);

		this.activity.trackInfoTitle = this.item.title;

		// Set to empty strings so that no value from an earlier track stays in these fields.
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;

        Audio272211.bindTrackInfoFields(this.activity);

		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
