/*
 * Handles the result of an HTML fetch for one audio item. On success it passes the item and its
 * metadata to the activity to show. On error with status -3 or -1 it stores the returned HTML in
 * the activity's lastBadHtml; all other codes are ignored.
 */
package com.sytabex.musikpopsunda;

final class Audio272130$16
	implements HtmlFetchTask.LoadCallback
{
	private final Audio272130 activity;
	private final AudioItem item;

	Audio272130$16 (Audio272130 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded (TrackMetadata metadata)
	{
		activity.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError (String html, int status)
	{
		switch (status)
		{
			case -3:
			case -1:
				activity.lastBadHtml = html;
				break;
			default:
				break;
		}
	}

}
