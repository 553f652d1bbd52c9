/*
 * Callback for fetching data for one item: a successful result is passed with the item to the
 * outer object's showTrackInfo, while an error only stores the response text in lastBadHtml, and
 * only for two of the states.
 */
package com.sytabex.musikpopsunda;

final class Audio272155$16 implements HtmlFetchTask.LoadCallback
{
	final Audio272155 outer;
	final AudioItem item;

	Audio272155$16(Audio272155 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackMetadata info)
	{
		outer.showTrackInfo(item, info);
	}
	
	@Override
	public final void onError(String responseText, int errorState)
	{
		// keep the response text for the error states -3 and -1
		switch (errorState)
		{
		case -3:
		case -1:
			outer.lastBadHtml = responseText;
			break;
		default:
			break;
		}
	}
}
