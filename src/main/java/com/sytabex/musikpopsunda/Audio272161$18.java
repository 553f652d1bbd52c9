/*
 * Runnable that shows dialog 2 for one AudioItem using only its title and description, after
 * closing dialog 3 and clearing the task and pending item.
 */
package com.sytabex.musikpopsunda;

final class Audio272161$18 implements Runnable {
	final Audio272161 this$0;
	final AudioItem val$item;

	Audio272161$18(Audio272161 this$0, AudioItem paramAudioItem) {
		this.this$0 = this$0;

		val$item = paramAudioItem;

	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.pendingTrackInfoItem = null;
		this$0.trackInfoTitle = val$item.title;
		// These fields are blanked so the dialog shows nothing left over from an earlier track.
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;

		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

}
