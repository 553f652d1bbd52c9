/*
 * Forwards fetched metadata for its item to the activity. On error code -3 or -1, it keeps the
 * returned html in activity.lastTrackInfoHtml and ignores any other code.
 */
package com.sytabex.musikpopsunda;

final class HtmlLoadListener implements HtmlFetchTask.LoadCallback
{
	final Audio272248 activity;
	
	final AudioItem item;
	
	HtmlLoadListener( final Audio272248 activity, final AudioItem item ) {
		this.activity = activity;
		
		this.item = item;
	}

	@Override
	public final void onLoaded( final TrackMetadata metadata ) {
		activity.handleMetadataLoaded( item, metadata );
	}
	
	@Override
	public final void onError( final String html, final int error ) {
		switch ( error ) {
		case -3: case -1:
			activity.lastTrackInfoHtml = html;
			break;
		}
	}
}
