/*
 * Drives a single MediaPlayer through the handed-over playlist and turns every change into
 * broadcasts. Commands arrive through onStartCommand or from bound callers and move the playlist.
 * Then they either resume the paused player or call prepareCurrent, which tears down the old
 * player and prepares a new one asynchronously. onPrepared, onCompletion and onError continue from
 * there. Every transition goes through setState, so the playlist and the screens stay in step.
 * stop is the common end point: it releases the player, clears currentItem and calls stopSelf.
 */
package com.sytabex.musikpopsunda;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the playlist the screens hand over with setPlaylist. Screens bind it with the START action
 * and send it the play, pause, stop, next and previous actions through startService; it tells
 * them what happens through the STATE_CHANGED, TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED,
 * POSITION_CHANGED and ERROR broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Playing, Paused, Stopped, Preparing
    }

    private static final String ACTION = "com.sytabex.musikpopsunda.audio.action.";
    private static final String BROADCAST = "com.sytabex.musikpopsunda.broadcast.";
    private static final String EXTRA = "com.sytabex.musikpopsunda.extra.";

    /**
     * Position in milliseconds that the next prepared track starts from; it is used once and then
     * set back to 0. A seek made while no track is prepared lands here.
     */
    public int startIndex;

    private final ServiceBinder<AudioService> binder = new ServiceBinder<>(this);
    private Playlist playlist;
    private boolean autoPlay;
    private MediaPlayer player;
    /** The track in the player, null when stopped. */
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent leaves action null, so no branch matches and nothing happens.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // A missing TRACK_INDEX gives -1, which play treats as the current track.
            play(intent.getIntExtra(EXTRA + "TRACK_INDEX", -1));
        } else if (getPauseAction().equals(action)) {
            // Pause is ignored unless a track is actually playing. While Preparing it has no
            // effect, and onPrepared will still start playback.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            // When advance or previous reports no move, the player is left as it is.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                prepareCurrent();
            }
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.previous()) {
                prepareCurrent();
            }
        }
        // With START_NOT_STICKY the system does not recreate the service after killing it unless
        // commands are still pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * With autoplay on, the new playlist's current track starts when nothing is playing.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Only a Stopped service auto-plays. A playing or paused track keeps going while the new
        // playlist takes over.
        if (autoPlay && state == PlaybackState.Stopped) {
            play(-1);
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * True when the track comes over the network: a live stream or a remote file.
     */
    public boolean isStreaming() {
        return currentItem != null && (currentItem.isRemote() || currentItem.type.isLiveStream());
    }

    /**
     * True when a track is prepared in the player, so its position and duration are known.
     */
    public boolean hasTrack() {
        // Preparing is left out because the player has no position or duration yet, so getPosition
        // and getDuration give -1 until onPrepared.
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (hasTrack()) {
            player.seekTo(position);
        } else {
            // The position is kept for the next onPrepared. For example, seekTo(30000) while
            // Stopped makes the next track start at 30 s. The broadcast below goes out either way.
            startIndex = position;
        }
        Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
        intent.putExtra(EXTRA + "SEEK_POSITION", position);
        sendBroadcast(intent);
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no playlist, the defaults OFF and SEQUENTIAL are reported, and setRepeatMode does
        // nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * The path of an asset track: relative to the playlist's folder when one is set.
     */
    static String assetPath(String folder, String uri) {
        // Folder pop and uri a.mp3 give pop/a.mp3. A null or empty folder leaves the uri as it is.
        return folder != null && folder.length() > 0 ? folder + "/" + uri : uri;
    }

    /**
     * Plays the track at index (the current one when index is not valid, the first one when there
     * is none). The paused track resumes where it stopped.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // With no current item, advance picks one. If that still yields none, prepareCurrent stops
        // the service.
        if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
        } else if (playlist.getCurrentItem() == null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
        }
        // Playback resumes only when the same track is paused. Any other target is prepared from
        // scratch, dropping the paused player.
        if (state == PlaybackState.Paused && AudioItem.areSame(playlist.getCurrentItem(), currentItem)) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            prepareCurrent();
        }
    }

    private void prepareCurrent() {
        // Releasing first keeps a single MediaPlayer alive, so listeners on an earlier track's
        // player can no longer fire.
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        if (currentItem == null) {
            stop();
            return;
        }
        Intent trackChanged = new Intent(BROADCAST + "TRACK_CHANGED");
        trackChanged.putExtra(EXTRA + "CURRENT_ITEM", currentItem);
        sendBroadcast(trackChanged);
        Intent textChanged = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        textChanged.putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText());
        sendBroadcast(textChanged);

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                // Assets live inside the APK, so the player reads them through a descriptor with
                // an offset and length rather than through a URI.
                AssetFileDescriptor descriptor = getAssets().openFd(assetPath(playlist.folder, currentItem.uri));
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
            } else {
                player.setDataSource(this, Uri.parse(currentItem.uri));
            }
            // Preparing is announced before prepareAsync, and onPrepared or onError continues from
            // there.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (startIndex > 0) {
            mp.seekTo(startIndex);
        }
        // startIndex is reset after use, so the following track starts from the beginning.
        startIndex = 0;
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * The end of a track moves on by the playlist's repeat mode; past the last track with repeat
     * off, playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.END_OF_TRACK)) {
            prepareCurrent();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    /**
     * Stops, then reports the track that could not be played. ERROR comes after STATE_CHANGED, so
     * the screens' Stopped handling does not blank the message.
     */
    private void fail() {
        // The title is taken before stop, because stop clears currentItem and would make the text
        // empty.
        String title = getNowPlayingText();
        stop();
        Intent intent = new Intent(BROADCAST + "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.audio_error_playing, title));
        sendBroadcast(intent);
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        // stopSelf ends the started state. While screens stay bound, the service object and its
        // playlist remain.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * The playlist carries the state too, so the screen's list rows show it.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        // PLAYER_TYPE is always STREAM here, and CURRENT_ITEM is null once stopped.
        intent.putExtra(EXTRA + "PLAYER_TYPE", PlayerType.STREAM.ordinal());
        intent.putExtra(EXTRA + "CURRENT_ITEM", currentItem);
        sendBroadcast(intent);
    }
}
