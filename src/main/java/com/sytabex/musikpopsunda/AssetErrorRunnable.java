package com.sytabex.musikpopsunda;

/**
 * Audio272073's step for an asset whose tags can't be read: shows only the item's title and
 * description.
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
        owner.removeDialog(3);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        owner.scrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
