/*
 * Passes loaded metadata for the item to the owner's showTrackInfo; on an error, only status codes
 * -3 and -1 keep anything, by storing the message in the owner's lastBadHtml.
 */
package com.sytabex.musikpopsunda;

final class TrackInfoLoadCallback implements TrackMetadataLoader.LoadCallback {
    final Audio272133              owner;
    final AudioItem                item;

    TrackInfoLoadCallback(Audio272133 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackMetadata trackMetadata) {
        owner.showTrackInfo(item, trackMetadata);
    }

    @Override
    public final void onError(String message, int statusCode) {
        // Code -2 and any other code leave the owner unchanged.
        switch (statusCode) {
            case -3:
            case -1:
                owner.lastBadHtml = message;
                break;
            case -2:
                break;
        }

    }
}
