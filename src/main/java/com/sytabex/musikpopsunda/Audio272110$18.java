/*
 * Runnable that removes dialog 3, calls dismissAllDialogs and stops the track-info lookup before
 * setting any field, then fills title and description from the AudioItem, blanks the other fields,
 * resets scroll and opens dialog 2.
 */
package com.sytabex.musikpopsunda;

// Shows the track info dialog without track metadata

final class Audio272110$18 implements Runnable {
  final Audio272110 audio;
  final AudioItem item;

  Audio272110$18 (Audio272110 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run () {
    audio.removeDialog(3);
    audio.dismissAllDialogs ();
    audio.stopTrackInfoLookup ();
    audio.trackInfoTitle = item.title;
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
