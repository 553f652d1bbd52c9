/*
 * Binds PlaylistAdapter to a RecyclerView over a three-track playlist and checks row rendering,
 * clicks and the long-press context menu. A cache session bound through the shadow application
 * supplies one downloaded entry, so the adapter can show cache state and pick menu entries per
 * track. The listeners record the clicked position and the menu and index the adapter hands over.
 */
package com.sytabex.musikpopsunda;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    private static final String A = "http://127.0.0.1/a.mp3";
    private static final String B = "http://127.0.0.1/b.mp3";

    private final List<Integer> clicks = new ArrayList<>();
    /**
     * Starts at -2 so a listener that was never called differs from any real index, including -1.
     */
    private int menuIndex = -2;
    private Menu menu;

    @Test
    public void rowsPlayOnClickAndOpenTheTracksMenuWithItsCacheEntries() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AudioCacheMap cache = new AudioCacheMap();
        // Only B is downloaded, with 40 percent progress, so rows A and B take different menu
        // branches.
        cache.setDownloaded(B, true);
        cache.setProgressAndStatus(B, 40, CacheItem.CacheState.DOWNLOADED);
        // The adapter reaches the cache by binding AudioCacheService, and this registration hands
        // it a ServiceBinder wrapping the map above.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(new Intent(activity, AudioCacheService.class),
                new ComponentName(activity, AudioCacheService.class), new ServiceBinder<CacheSession>(cache));

        Playlist playlist = new Playlist.PlaylistExpander("test", "Test").expand(new String[]{A, B, "http://127.0.0.1/live"},
                new String[]{"A", "B", "Live"}, new String[]{"", "", ""}, new String[]{"file", "file", "stream"}).build();
        // Index 1 makes B the current track, which the row draws in bold.
        playlist.setCurrentIndex(1);
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        activity.setContentView(recycler);
        recycler.setAdapter(new PlaylistAdapter(activity, new PlaylistAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                clicks.add(position);
            }
        }, new PlaylistAdapter.ContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu contextMenu, int index) {
                menu = contextMenu;
                menuIndex = index;
            }
        }, playlist, R.layout.audio_list_row_audio272073));
        // Idling delivers the posted service connection and lets layout finish before the rows are
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        // The current track is bold; the row shows its cache state and saved progress.
        assertEquals("B", ((TextView) recycler.getChildAt(1).findViewById(R.id.row_title)).getText().toString());
        assertTrue(isBold(recycler.getChildAt(1)));
        assertFalse(isBold(recycler.getChildAt(0)));
        // The text joins the state label with the progress percent set through
        // setProgressAndStatus.
        assertEquals("Downloaded 40%", ((TextView) recycler.getChildAt(1).findViewById(R.id.row_cache_state)).getText().toString());
        assertEquals(View.GONE, recycler.getChildAt(0).findViewById(R.id.row_cache_state).getVisibility());

        recycler.getChildAt(2).performClick();
        assertEquals(2, (int) clicks.get(0));

        // Downloaded with progress: play, restart, delete. Not downloaded: download (and play),
        // play online. A live stream gets no cache entries.
        assertEquals("14 18 19", openMenu(recycler, 1));
        assertEquals(1, menuIndex);
        assertEquals("11 12 15", openMenu(recycler, 0));
        // An empty result means the live stream row got no entries, yet the listener was still
        // called with index 2.
        assertEquals("", openMenu(recycler, 2));
        assertEquals(2, menuIndex);
    }

    private static boolean isBold(View row) {
        Typeface typeface = ((TextView) row.findViewById(R.id.row_title)).getTypeface();
        // A TextView may have no typeface set, and null is counted as not bold.
        return typeface != null && typeface.getStyle() == Typeface.BOLD;
    }

    private String openMenu(RecyclerView recycler, int row) {
        // The long click builds the row's context menu, which the listener stores in menu.
        recycler.getChildAt(row).performLongClick();
        StringBuilder groups = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            // Every entry's item id is the row index, so a handler can find the track from the
            // item alone.
            assertEquals(row, menu.getItem(i).getItemId());
            groups.append(i > 0 ? " " : "").append(menu.getItem(i).getGroupId());
        }
        return groups.toString();
    }
}
