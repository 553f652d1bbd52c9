/*
 * Drives AudioService through the intents a started service receives, with Robolectric's shadow
 * media player giving every track a one-second length. Each test sends an action with a track
 * index and runs the main looper. It then reads back the broadcasts the service sent and checks
 * its playback state. Broadcast actions and extras are compared with their shared prefixes
 * stripped, so expectations read as short words such as "STATE_CHANGED Playing".
 */
package com.sytabex.musikpopsunda;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Both prefixes are stripped or prepended in sent(), so the expected lists name only the short
     * action and the state or message.
     */
    private static final String BROADCAST = "com.sytabex.musikpopsunda.broadcast.";
    private static final String EXTRA = "com.sytabex.musikpopsunda.extra.";

    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // Each track lasts one second and is prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        // An asset and a remote file (the shadow player never fetches it).
        playlist = new Playlist.PlaylistExpander("test", "Test").expand(new String[]{"lagu_1.ogg", "http://127.0.0.1/b.ogg"},
                new String[]{"One", "Two"}, new String[]{"", ""}, new String[]{"asset", "file"}).build();
        service.setPlaylist(playlist);
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action, null, service, AudioService.class);
        intent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX", index);
        // onStartCommand is called directly because buildService delivers no intent; idling the
        // main looper then runs the prepare and start callbacks before the broadcasts are read.
        service.onStartCommand(intent, 0, 1);
        shadowOf(getMainLooper()).idle();
    }

    /** What the service broadcast since the last call: the action, with the state or message. */
    private List<String> sent() {
        List<String> sent = new ArrayList<>();
        Application app = RuntimeEnvironment.getApplication();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Error broadcasts carry their text under ERROR_MESSAGE and every other action is read
            // for STATE; an action with neither extra is recorded as the bare name, such as
            // "TRACK_CHANGED".
            String extra = intent.getStringExtra(intent.getAction().endsWith("ERROR") ? EXTRA + "ERROR_MESSAGE" : EXTRA + "STATE");
            sent.add(intent.getAction().substring(BROADCAST.length()) + (extra != null ? " " + extra : ""));
        }
        // Clearing makes each call return only what arrived since the previous one, so a test can
        // call sent() once just to discard earlier broadcasts.
        shadowOf(app).clearBroadcastIntents();
        return sent;
    }

    private void endTrack() {
        // Advancing the clock by the one-second track length set in setUp lets the shadow player
        // report completion, which is where the service picks the next track or stops.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    @Test
    public void playsAndAdvancesByTheRepeatMode() {
        send(service.getPlayAction(), 0);
        assertEquals(List.of("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "STATE_CHANGED Preparing", "STATE_CHANGED Playing"), sent());
        assertEquals("One", service.getNowPlayingText());
        // 1000 is the duration given by the media info provider in setUp.
        assertEquals(1000, service.getDuration());

        // OFF: the next track, then stop after the last.
        endTrack();
        assertEquals("Two", service.getNowPlayingText());
        // Track "Two" is a file entry at an http URL, and the assertion checks that the service
        // counts it as streaming.
        assertTrue(service.isPlaying() && service.isStreaming());
        endTrack();
        assertTrue(service.isStopped());
        // The stopped state is also written to the playlist's own playbackState field, which is
        // read here directly.
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playbackState);

        // ONE_TRACK replays the track; ALL_TRACKS wraps to the first.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        send(service.getPlayAction(), 1);
        endTrack();
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        // The mode is changed through the service while track 1 plays, so the next completion
        // wraps from the last index back to 0.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        endTrack();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void pauseResumesAndStopBroadcastTheirStates() {
        send(service.getPlayAction(), 1);
        sent();
        send(service.getPauseAction(), -1);
        assertEquals(List.of("STATE_CHANGED Paused"), sent());
        // Play on the paused track resumes it without preparing it again.
        send(service.getPlayAction(), 1);
        assertEquals(List.of("STATE_CHANGED Playing"), sent());
        send(service.getStopAction(), -1);
        assertEquals(List.of("STATE_CHANGED Stopped"), sent());
        // After a stop the service reports a position of -1 rather than 0.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void missingAssetStopsWithAnError() {
        // With the folder pointing nowhere, opening "lagu_1.ogg" fails; the track and text changes
        // still go out first, followed by Stopped and an error naming the track's title.
        playlist.folder = "nowhere";
        send(service.getPlayAction(), 0);
        assertEquals(List.of("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "STATE_CHANGED Stopped", "ERROR Unable to play One"), sent());
    }
}
