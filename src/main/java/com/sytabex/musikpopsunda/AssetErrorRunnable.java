package com.sytabex.musikpopsunda;

/**
 * Audio272073's step for an asset whose tags can't be read: shows only the item's title and
 * description, as the tag callback does when it gets no tags.
 */
final class AssetErrorRunnable implements Runnable {
    final Audio272073 owner;

    private final AudioItem item;

    AssetErrorRunnable(Audio272073 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public void run() {
        new TrackTagsCallback(owner, item).onTrackInfo(null);
    }
}
