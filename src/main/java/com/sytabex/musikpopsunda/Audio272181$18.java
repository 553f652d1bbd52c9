/*
 * Shows the same track info dialog as the TrackInfoCallback path, but with only the item's title
 * and description and every other field blank.
 */
package com.sytabex.musikpopsunda;

final class Audio272181$18 implements Runnable {
  final Audio272181 outer;
  final AudioItem item;

  Audio272181$18(final Audio272181 activity, final AudioItem audioItem)
  {
    outer = activity;
    item = audioItem;
  }
  
  @Override
  public final void run() {
    outer.removeDialog(3);
    Audio272181.access$5100(outer);
    Audio272181.access$5300(outer);
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    Audio272181.access$4900(outer);
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
