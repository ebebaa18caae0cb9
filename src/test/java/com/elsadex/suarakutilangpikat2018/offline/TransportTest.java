/*
 * Runs every test twice, once for each playlist screen that screens() supplies, so each check must
 * hold on both screens. Each test first calls open(), which launches the screen through the Host
 * and fetches the AudioService behind it. The helpers click views, rows or menu items and then
 * call host.run() before anything is read back. Assertions then compare the screen's widgets
 * (titles, times, visibility, activation) with the service's state, so each is checked against the
 * other.
 */
package com.elsadex.suarakutilangpikat2018.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Playing, transport, seeking, shuffle, repeat and going to the current track on both playlist
 * screens, which must behave alike.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TransportTest {

    /**
     * The name pattern labels each run with its screen class, so a failure shows which screen
     * broke.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][]{{Audio294450.class}, {Audio294452.class}});
    }

    private final Class<? extends Activity> screen;
    /**
     * This field is not final because the shuffle test swaps in a new Host for each relaunch, and
     * open() must follow to refresh activity and service.
     */
    private Host host = new Host();
    private Activity activity;
    private AudioService service;

    public TransportTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    private void open() {
        // Every helper reads activity, so open() must run first in each test.
        activity = host.launch(screen).get();
        service = host.service(AudioService.class);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.run();
    }

    /**
     * getChildAt counts attached child views, so the index matches the playlist position only
     * while the list is unscrolled and the row is laid out.
     */
    private void tapRow(int index) {
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(index).performClick();
        host.run();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String rowTitle(int index) {
        return ((TextView) ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(index).findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void tapPlaysTheTrackAndTheControlsFollow() {
        open();
        tapRow(1);
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        assertEquals(rowTitle(1), service.getCurrentTitle());
        assertEquals(rowTitle(1), text(R.id.track_title));
        // The total is shown as minutes and seconds, so a track of about two seconds reads "0:02".
        assertEquals("0:02", text(R.id.time_total));
        assertFalse(shown(R.id.play));
        assertTrue(shown(R.id.pause));
        // Only the playing row is activated, and row 0 is checked as well to confirm the highlight
        // moved rather than spread.
        assertTrue(((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(1).isActivated());
        assertFalse(((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(0).isActivated());
        // The screen's cache pass marks the playing track.
        assertEquals(CacheItem.CacheState.PLAYING, host.service(AudioCacheService.class).getStatus(service.getCurrentItem().uri));
    }

    @Test
    public void transportButtonsChangeWhatPlaysAndTheScreenFollows() {
        open();
        tapRow(0);
        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, service.getPlayerState());
        assertTrue(shown(R.id.play));
        click(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        assertEquals(rowTitle(0), text(R.id.track_title));
        click(R.id.next);
        assertEquals(rowTitle(1), text(R.id.track_title));
        // Starting from row 1, the first Prev goes to row 0 and the second wraps to the last row.
        click(R.id.prev);
        click(R.id.prev);
        assertEquals(rowTitle(service.getPlaylist().size() - 1), service.getCurrentTitle());
        click(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
        // Stopping clears the title to an empty string rather than keeping the last track.
        assertEquals("", text(R.id.track_title));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void seekMovesThePositionAndTheTimeBlinksOnlyWhilePaused() {
        open();
        tapRow(0);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would call it, and the
        // main looper is then idled so the work it posted runs before the position is read.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1500, service.getPosition());
        // A position of 1500 ms reads "0:01", so seconds are truncated rather than rounded.
        assertEquals("0:01", text(R.id.time_current));
        // While the track plays, the time must stay visible at every 500 ms step across two
        // seconds.
        for (int tick = 0; tick < 4; tick++) {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            assertTrue(shown(R.id.time_current));
        }
        click(R.id.pause);
        // While paused, the time blinks, so the test only needs it hidden at some step, not at a
        // particular one.
        boolean hidden = false;
        for (int tick = 0; tick < 4; tick++) {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            hidden |= !shown(R.id.time_current);
        }
        assertTrue(hidden);
        click(R.id.play);
        // The finer 200 ms steps check that blinking stopped on resume, leaving little room for a
        // short hidden phase to fall between samples.
        for (int tick = 0; tick < 4; tick++) {
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            assertTrue(shown(R.id.time_current));
        }
    }

    @Test
    public void shuffleTogglesWithToastAndIsKeptAcrossLaunches() {
        open();
        tapRow(0);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // A first launch with shuffle kept on (an expandable playlist is expanded, not loaded) plays
        // in a drawn order; two tracks play alike either way.
        boolean drawn = false;
        // The shuffle order is drawn at random and one draw can match the row order by chance, so
        // up to 20 relaunches are tried before the test fails.
        for (int launch = 0; launch < 20 && !drawn; launch++) {
            click(R.id.stop);
            // Deleting the screen's saved playlist file, for example Audio294450_playlist.json,
            // makes the next open() behave as a first launch that keeps only the shuffle setting.
            activity.deleteFile(screen.getSimpleName() + "_playlist.json");
            host = new Host();
            open();
            assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
            assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
            drawn = service.getPlaylist().size() < 3 || !playedFromFirstRow().equals(rowTitles());
        }
        assertTrue(drawn);
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        // The mode is stored as its enum name in the AudioActivity preferences file, which both
        // screens read.
        assertEquals("SEQUENTIAL", activity.getSharedPreferences("com.elsadex.suarakutilangpikat2018.offline.AudioActivity", Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null));
        // Once sequential, pressing Next must visit the rows exactly in their shown order.
        assertEquals(rowTitles(), playedFromFirstRow());
    }

    private List<String> rowTitles() {
        List<String> titles = new ArrayList<>();
        for (int row = 0; row < service.getPlaylist().size(); row++) {
            titles.add(rowTitle(row));
        }
        return titles;
    }

    /**
     * Plays the first row, then presses Next once for each other track.
     */
    private List<String> playedFromFirstRow() {
        tapRow(0);
        List<String> played = new ArrayList<>();
        played.add(service.getCurrentTitle());
        // This collects one title per track without checking for repeats, so a shuffle that
        // revisits a track also counts as differing from rowTitles().
        while (played.size() < service.getPlaylist().size()) {
            click(R.id.next);
            played.add(service.getCurrentTitle());
        }
        return played;
    }

    @Test
    public void repeatCyclesAndTheServiceFollowsAtTheEndOfATrack() {
        open();
        tapRow(0);
        int last = service.getPlaylist().size() - 1;
        // Each press moves the repeat mode one step: first to one track, then to all tracks, then
        // off.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        // With one track repeating, the end of row 0 restarts row 0 instead of moving to row 1.
        endTrack();
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        assertEquals(rowTitle(0), service.getCurrentTitle());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        tapRow(last);
        // With all tracks repeating, ending the last row wraps playback to row 0.
        endTrack();
        assertEquals(rowTitle(0), service.getCurrentTitle());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        tapRow(last);
        // With repeat off, ending the last row stops playback.
        endTrack();
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
    }

    private void endTrack() {
        // This idles 100 ms past Host.TRACK_MILLIS so the track's end falls inside the idled time,
        // then host.run() before the service is queried.
        ShadowLooper.idleMainLooper(Host.TRACK_MILLIS + 100, TimeUnit.MILLISECONDS);
        host.run();
    }

    @Test
    public void goToCurrentTrackShowsThePlayingTrack() {
        open();
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        // This is checked before any row is tapped, so nothing is playing yet.
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
        tapRow(1);
        // Clearing the toasts means the null below shows the menu item raised no toast while a
        // track was playing.
        ShadowToast.reset();
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        // The other screen is launched in the same Host, so when its menu item is clicked it must
        // start the screen that owns the playing track, named by its class.
        Class<? extends Activity> other = screen == Audio294450.class ? Audio294452.class : Audio294450.class;
        Activity otherScreen = host.launch(other).get();
        shadowOf(otherScreen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getName(), shadowOf(otherScreen).getNextStartedActivity().getComponent().getClassName());
    }
}
