/*
 * Owns one MediaPlayer at a time for the playlist given through setPlaylist; PLAY does nothing
 * until a playlist is set. onStartCommand turns the action intents into prepare, resume, pause or
 * stop. prepare releases any old player, opens the item and calls prepareAsync, and the
 * MediaPlayer callbacks onPrepared, onCompletion and onError finish the cycle. Every state change
 * goes through setState, which copies the state into the playlist and broadcasts it. Bound screens
 * read the same fields through the getters.
 */
package com.elsadex.suarakutilangpikat2018.offline;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of the playlist handed to it with one MediaPlayer. Screens bind it for the
 * getters and send the transport actions as start intents; every change goes out as a broadcast.
 * Asset tracks are read from the assets under the playlist's folder, the others by URL.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.elsadex.suarakutilangpikat2018.offline.";

    /**
     * Position in ms at which the next prepared track starts.
     */
    public int startPosition;

    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    private PlayerState state = PlayerState.Stopped;
    /**
     * Decides whether onPrepared starts playback or leaves the track paused. PLAY and resume set
     * it; pause and stop clear it.
     */
    private boolean playWhenReady;

    public String actionPlay() {
        return PREFIX + "audio.action.PLAY";
    }

    public String actionPause() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String actionStop() {
        return PREFIX + "audio.action.STOP";
    }

    public String actionPrevious() {
        return PREFIX + "audio.action.PREVIOUS";
    }

    public String actionNext() {
        return PREFIX + "audio.action.NEXT";
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that wraps this service, through which bound screens call
        // the public getters and setters directly.
        return new LocalBinder<>(this);
    }

    /**
     * PLAY with a TRACK_INDEX plays that track, or resumes it when it is the paused one; PLAY
     * without an index resumes or starts the playlist's current track.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (actionPlay().equals(action) && playlist != null) {
            int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
            // Example: while paused, PLAY with no index, or with the index the playlist reports as
            // current, resumes in place. Any other index loads that track anew.
            if (state == PlayerState.Paused && (index == -1 || playlist.isCurrentIndex(index))) {
                resume();
            } else {
                // With no index, a negative current index becomes 0, so the first track starts.
                playlist.setCurrentIndex(index != -1 ? index : Math.max(playlist.currentIndex(), 0));
                playWhenReady = true;
                prepare(playlist.currentItem());
            }
        } else if (actionPause().equals(action)) {
            pause();
        } else if (actionStop().equals(action)) {
            stop();
        } else if (actionPrevious().equals(action)) {
            if (playlist != null) {
                // Previous and next prepare with the existing playWhenReady, so a paused or
                // stopped player moves to the track without starting it. Next only reloads when
                // advance reports a move.
                playlist.previous();
                prepare(playlist.currentItem());
            }
        } else if (actionNext().equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                prepare(playlist.currentItem());
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    private void prepare(AudioItem item) {
        // Releasing first keeps at most one player alive. A null item ends in Stopped with no
        // player.
        releasePlayer();
        currentItem = item;
        if (item == null) {
            setState(PlayerState.Stopped);
            return;
        }
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Example: folder "birds" and uri "a.mp3" give the asset path "birds/a.mp3". An
                // empty or null folder uses the uri as is.
                String path = playlist.folder != null && playlist.folder.length() > 0 ? playlist.folder + "/" + item.uri : item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The asset descriptor can be closed as soon as setDataSource returns; the player
                // does not need it afterwards.
                afd.close();
            } else {
                player.setDataSource(item.uri);
            }
            // State and track broadcasts go out before prepareAsync, so screens show the new title
            // while the track loads. onPrepared or onError follows later.
            setState(PlayerState.Preparing);
            broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
            broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", item.title));
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A missing asset (IOException) or a rejected source (RuntimeException) both end in
            // fail. The service is left Stopped with an ERROR broadcast.
            fail(e.getMessage());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // startPosition is not reset here, so it applies to every track prepared afterwards until
        // a caller changes it.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        if (playWhenReady) {
            mp.start();
            setState(PlayerState.Playing);
        } else {
            setState(PlayerState.Paused);
        }
    }

    /**
     * The playlist's repeat mode decides: one replays, all wraps, off stops after the last.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            prepare(playlist.currentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("Playback error " + what + " (" + extra + ")");
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void fail(String message) {
        releasePlayer();
        setState(PlayerState.Stopped);
        broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    private void resume() {
        // Works only from Paused with a live player; in Preparing, Playing or Stopped nothing
        // happens.
        if (player != null && state == PlayerState.Paused) {
            playWhenReady = true;
            player.start();
            setState(PlayerState.Playing);
        }
    }

    private void pause() {
        // playWhenReady is cleared even while Preparing, so a pause during loading makes
        // onPrepared leave the track Paused instead of starting it.
        playWhenReady = false;
        if (player != null && state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        playWhenReady = false;
        releasePlayer();
        setState(PlayerState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist keeps its own copy of the state, so code holding only the playlist sees
            // it too.
            playlist.playerState = newState;
        }
        // The state goes out by name, and the player type as PlayerType.STREAM's ordinal, so
        // receivers must map both back.
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", PlayerType.STREAM.ordinal()));
    }

    private void broadcast(Intent intent) {
        // CATEGORY_DEFAULT is added to every broadcast, so receivers filtering on that category
        // match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    public PlayerState getPlayerState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    public boolean isStreaming() {
        // Counts only a playing remote or live item. A paused remote track is not streaming.
        return isPlaying() && currentItem != null && currentItem.isRemote();
    }

    public boolean hasTrack() {
        return currentItem != null && state != PlayerState.Stopped;
    }

    public String getCurrentTitle() {
        return currentItem != null ? currentItem.title : "";
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * Length of the prepared track in ms, or -1 while nothing is prepared.
     */
    public int getDuration() {
        // Only a prepared player is asked. In Preparing or Stopped the answer is -1.
        return player != null && (isPlaying() || isPaused()) ? player.getDuration() : -1;
    }

    /**
     * Same rule as getDuration: -1 unless Playing or Paused.
     */
    public int getPosition() {
        return player != null && (isPlaying() || isPaused()) ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (player != null && (isPlaying() || isPaused())) {
            // The broadcast carries the requested position and goes out without waiting for the
            // seek to finish.
            player.seekTo(position);
            broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", position));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, OFF is reported here and SEQUENTIAL by getShuffleMode, and
        // setRepeatMode drops the value.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
