/*
 * Receives the result of an HtmlFetchTask for one AudioItem: on success it shows the metadata, and
 * on error codes -3 or -1 it stores the message in lastBadHtml.
 */
package com.sytabex.musikpopsunda;

final class Audio272253$16 implements HtmlFetchTask.LoadCallback
{
	final Audio272253 owner;
	final AudioItem item;

	Audio272253$16(Audio272253 activity, AudioItem item)
	{
		this.owner = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackMetadata metadata)
	{
		owner.showTrackInfo(item, metadata);
	}


	@Override
	public final void onError(String message, int errorCode)
	{
		switch(errorCode)
		{
			case -3:
			case -1:
				this.owner.lastBadHtml = message;
				break;
			default:
				break;
		}
	}

}
