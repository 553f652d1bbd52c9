/*
 * Passes HtmlFetchTask results to the owning Audio272258. Loaded metadata goes to
 * onTrackDataLoaded with the item captured at construction.
 */
package com.sytabex.musikpopsunda;

/**
 * Callback for receiving results from {@link HtmlFetchTask}
 */
final class HtmlLoadListener implements HtmlFetchTask.LoadCallback {
    final Audio272258 owner;
    final AudioItem item;
    HtmlLoadListener(
            final Audio272258 context,
            final AudioItem item) {
        this.owner = context;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackMetadata trackMetadata) {
        owner.onTrackDataLoaded(item, trackMetadata);
    }

    @Override
    public final void onError(final String url, final int response_code) {
        // Only codes -3 and -1 store the failing url in owner.lastUrl. Any other code is ignored.
        switch(response_code) {
            case -3:
            case -1:
                owner.lastUrl = url;
                break;
        }
    }
}
