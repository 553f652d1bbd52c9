/*
 * Checks Playlist's play-order logic and AudioItem's parcelling. Each test builds a playlist
 * through the tracks helper, which runs PlaylistExpander.expand and then build. It then drives
 * advance and previous, reading getCurrentIndex to trace how the shuffle and repeat modes pick the
 * next track. The shuffle test also compares playlists by their items and by their order.
 */
package com.sytabex.musikpopsunda;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistModelTest {

    /**
     * Builds a playlist of count asset tracks named lagu_0.ogg up to lagu_<count-1>.ogg. The same
     * file names fill the first three arrays given to expand, so getUri(3) gives lagu_3.ogg.
     */
    private static Playlist tracks(int count, Playlist.ShuffleMode shuffleMode, Playlist.RepeatMode repeatMode) {
        String[] files = new String[count];
        String[] types = new String[count];
        for (int index = 0; index < count; index++) {
            files[index] = "lagu_" + index + ".ogg";
            types[index] = "asset";
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "title");
        expander.shuffleMode = shuffleMode;
        expander.repeatMode = repeatMode;
        return expander.expand(files, files, files, types).build();
    }

    @Test
    public void sequentialAdvanceFollowsTheRepeatMode() {
        Playlist playlist = tracks(3, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        // Trace with three tracks and repeat off: the first END_OF_TRACK advance lands on 0. From
        // the last index, 2, END_OF_TRACK returns false and stays on 2, while MANUAL wraps to 0
        // and previous from 0 wraps back to 2.
        assertTrue(playlist.advance(Playlist.AdvanceReason.END_OF_TRACK));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);
        assertFalse(playlist.advance(Playlist.AdvanceReason.END_OF_TRACK));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());

        // repeatMode is a public field, so the mode can change on a live playlist; with ALL_TRACKS
        // the end of track 2 wraps to 0.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.advance(Playlist.AdvanceReason.END_OF_TRACK));
        assertEquals(0, playlist.getCurrentIndex());

        // ONE_TRACK keeps index 0 on END_OF_TRACK, but a MANUAL advance still moves on to 1.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.advance(Playlist.AdvanceReason.END_OF_TRACK));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void shuffledAdvancePlaysEachTrackOnceThenStops() {
        // As a screen does with a loaded playlist: the mode is set without calling shuffle().
        Playlist playlist = tracks(10, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        List<Integer> played = new ArrayList<Integer>();
        // Advances until END_OF_TRACK returns false, which with repeat off comes after the last
        // track of the shuffled order. From the second track on, each step goes back with previous
        // to check that it returns to the track played before, then forward again with MANUAL, so
        // the order must hold through that round trip.
        while (playlist.advance(Playlist.AdvanceReason.END_OF_TRACK)) {
            if (!played.isEmpty()) {
                playlist.previous();
                assertEquals(played.get(played.size() - 1).intValue(), playlist.getCurrentIndex());
                playlist.advance(Playlist.AdvanceReason.MANUAL);
            }
            played.add(playlist.getCurrentIndex());
        }
        // Ten distinct indices in ten plays means each track came exactly once; the list keeps its
        // own order, so index 3 still maps to lagu_3.ogg.
        assertEquals(10, new HashSet<Integer>(played).size());
        assertEquals(10, played.size());
        assertNotEquals("play order is shuffled", Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8, 9), played);
        assertEquals("list order is kept", "lagu_3.ogg", playlist.getUri(3));

        Playlist copy = tracks(10, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        // A fresh sequential playlist holds the same items, so isSameAs holds, yet isEqualTo and
        // hasSameOrder tell it apart from the shuffled one, while two fresh sequential playlists
        // share one order.
        assertTrue(copy.isSameAs(playlist) && !copy.isEqualTo(playlist));
        assertFalse(copy.hasSameOrder(playlist));
        assertTrue(copy.hasSameOrder(tracks(10, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF)));
    }

    @Test
    public void itemSurvivesAParcel() {
        // Round trip through a Parcel: write, rewind the read position to 0, then read back with
        // CREATOR; the artist set after building must survive along with the asset type.
        AudioItem item = tracks(1, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF).getItem(0);
        item.artist = "Artist";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(AudioItem.areSame(item, copy) && copy.isAsset());
        assertEquals("Artist", copy.artist);
        // Items from empty() do not count as matching one another.
        assertFalse(AudioItem.empty().matches(AudioItem.empty()));
    }
}
