/*
 * Handles the track-info result for one AudioItem: it removes dialog 3, then fills the activity's
 * track-info fields and shows dialog 2. Title and description always come from the item; artist,
 * album and year come from the metadata, or are set to empty strings when it is null.
 */
package com.sytabex.musikpopsunda;

final class Audio272234$17 implements TrackInfoCallback {
	final Audio272234 this$0;
	final AudioItem val$item;

	Audio272234$17(Audio272234 audio272234, AudioItem audioitem) {
		this$0 = audio272234;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo metadata) {
		this$0.removeDialog(3);
		this$0.clearTrackInfoDialog();
		this$0.trackInfoTitle = val$item.title;
		if (metadata != null) {
			this$0.trackInfoArtist = metadata.artist;
			this$0.trackInfoAlbum = metadata.album;
			this$0.trackInfoYear = metadata.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// The shoutcast field is always cleared, whether or not metadata was found.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.applyTrackInfoFields();
		this$0.showingTrackInfo = true;
		this$0.prepareTrackInfoDialog();
		this$0.showDialog(2);
	}
}
