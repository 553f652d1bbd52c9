package com.sytabex.musikpopsunda;

/**
 * Shows dialog 2 with only the item's title and description. All other track fields are cleared.
 */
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

    Audio272219.access$5100(audio);

    Audio272219.access$5300(audio);

    audio.trackInfoTitle = item.title;

    audio.trackInfoArtist = "";

    audio.trackInfoAlbum = "";

    audio.trackInfoYear = "";

    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;

    Audio272219.access$4900(audio);

    audio.showingTrackInfo = true;

    audio.showDialog(2);
  }
}
