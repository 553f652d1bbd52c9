package com.sytabex.musikpopsunda;

/** Handler for TrackInfo requests. Receives an error message or the result from RemoteTrackInfoTask. */
final class Audio272223_DownloadListener implements HtmlFetchTask.LoadCallback
{
	final Audio272223 owner;
	final AudioItem item;

	/*package*/ Audio272223_DownloadListener(Audio272223 a, AudioItem i) {
		super();
		this.owner = a;
		this.item = i;
	}

	@Override
	public final void onError(String reason, int code)
	{
		// Only these error codes keep the message
		switch (code)
		{
		// Only codes -3 and -1 store the reason in lastBadHtml. All other errors are ignored.
		case -3:
		case -1:
			owner.lastBadHtml = reason;
			break;
		default:
			break;
		}
	}

	@Override
	public final void onLoaded(TrackMetadata response)
	{
		// Hands the result to the owner together with the item this listener was created for.
		this.owner.showTrackInfo(this.item, response);
	}

}
