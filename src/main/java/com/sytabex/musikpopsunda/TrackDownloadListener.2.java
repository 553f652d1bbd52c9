/*
 * Forwards download results for one AudioItem to the Audio272145 activity. Track results go to
 * access$3100 together with the item, and for result codes -3 and -1 the html is kept in
 * lastBadHtml.
 */
package com.sytabex.musikpopsunda;

final class TrackDownloadListener implements RemoteTrackInfoTask.DownloadListener {
	final Audio272145 activity;
	final AudioItem item;

	/* package */ TrackDownloadListener( final Audio272145 activity, final AudioItem item ) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackResult( final TrackResult trackResult ) {
		Audio272145.access$3100( activity, item, trackResult );
	}

	@Override
	public final void onStatus( final String html, final int result ) {
		switch ( result ) {
		case -3:
		case -1:
			activity.lastBadHtml = html;
			break;

		default:
			break;
		}
	}
}
