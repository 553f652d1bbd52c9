/*
 * Fills the activity's track info fields from a fetched result plus the item's title and
 * description, then shows the track info dialog; a null result still shows the dialog, with
 * artist, album and year left empty.
 */
package com.sytabex.musikpopsunda;

/**
 * Callback that fills in the track info fields of the activity and shows the track info dialog.
 *
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio272211 activity;
	final AudioItem item;

	TrackInfoLoadedCallback(Audio272211 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

    @Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.activity.removeDialog(3);

		Audio272211.stopRefreshSpinner(this.activity);

		this.activity.trackInfoTitle = this.item.title;
		if(trackInfo != null) {
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		}
		else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		// The result supplies no shoutcast value, so this field is always blank.
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
        Audio272211.bindTrackInfoFields(this.activity);
		this.activity.showingTrackInfo = true;

		// Called after binding and before the dialog is shown, whereas the item-only runnable
		// resets before assigning any field.
		Audio272211.resetTrackInfoState(this.activity);

		this.activity.showDialog(2);
	}
}
