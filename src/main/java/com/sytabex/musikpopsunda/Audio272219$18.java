/*
 * Runnable that shows track info for an item without a lookup result: it closes dialog 3, clears
 * the pending task and item, fills only the title and description, and opens dialog 2.
 */
package com.sytabex.musikpopsunda;

final class Audio272219$18 implements Runnable {
  final Audio272219 audio;
  final AudioItem item;

  Audio272219$18(final Audio272219 audio, final AudioItem item) {
    this.audio = audio;

    this.item = item;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);

    audio.trackInfoTask = null;

    audio.pendingTrackInfoItem = null;

    audio.trackInfoTitle = item.title;

    // Artist, album and year are blanked so nothing from an earlier track remains.
    audio.trackInfoArtist = "";

    audio.trackInfoAlbum = "";

    audio.trackInfoYear = "";

    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;

    audio.trackInfoScrollY = 0;

    audio.showingTrackInfo = true;

    audio.showDialog(2);
  }
}
