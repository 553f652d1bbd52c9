/*
 * Track-metadata load callback that hands a result to Audio272176.showTrackInfoOf for the bound
 * item and keeps failed responses in the owner.
 */
package com.sytabex.musikpopsunda;

final class HtmlLoadListener implements HtmlFetchTask.LoadCallback {
	final Audio272176 owner;
	final AudioItem item;

	HtmlLoadListener( Audio272176 owner, AudioItem item ) {
		this.owner = owner;
		this.item = item;
	}

	@Override
    public final void onLoaded( TrackMetadata trackInfo ) {
		Audio272176.showTrackInfoOf( owner, item, trackInfo );
	}

	@Override
	public final void onError( String html, int statusCode ) {
		// Only codes -3 and -1 store the HTML in lastBadHtml; any other code leaves it unchanged.
		switch ( statusCode ) {
			case -3:
			case -1:
				// Keep the response of these failed results
				owner.lastBadHtml = html;
				break;

			default:
				break;
		}
	}
}
