/*
 * Applies a track-info lookup for one AudioItem to Audio272161: closes dialog 3, clears the task
 * and pending item, fills the trackInfo fields, then opens dialog 2.
 */
package com.sytabex.musikpopsunda;

final class Audio272161$17 implements TrackInfoCallback {
	final Audio272161 this$0;
	final AudioItem val$item;

	Audio272161$17(Audio272161 this$0, AudioItem paramAudioItem) {
		this.this$0 = this$0;

		val$item = paramAudioItem;

	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.trackInfoTitle = val$item.title;
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;

		this$0.showingTrackInfo = true;
		this$0.pendingTrackInfoItem = null;
		this$0.showDialog(2);
	}

}
