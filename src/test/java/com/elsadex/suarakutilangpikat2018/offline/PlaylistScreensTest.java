/*
 * Launches the playlist screens through the shared Host and checks what a user sees and what the
 * screens do with the saved playlist file across launches. rows() reads the title of each laid-out
 * RecyclerView row. sent() picks the application's recorded broadcasts whose action ends with a
 * given suffix and returns their FILENAME extras. Tests call host.run() after destroying a screen
 * or pressing a control and only then assert, so the queued work has finished. Broadcast records
 * are cleared between launches so that counts cover only the launch under test.
 */
package com.elsadex.suarakutilangpikat2018.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.view.MenuItem;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistScreensTest {

    /**
     * One Host per test instance; its app gives access to the recorded broadcasts and to the files
     * directory.
     */
    private final Host host = new Host();

    static List<String> rows(Activity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        // getChildCount covers only the row views currently attached, so rows() lists visible
        // rows, not the whole playlist.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void eachScreenOpensWithItsTitleTracksAndControls() {
        Activity fixed = host.launch(Audio294450.class).get();
        assertEquals("Bird Calls", fixed.getTitle().toString());
        assertEquals(Arrays.asList("Morning Call", "Evening Song"), rows(fixed));
        assertEquals(View.VISIBLE, fixed.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, fixed.findViewById(R.id.seekbar).getVisibility());
        // Opening Audio294450 is expected to send an AudioCache LOADED broadcast naming its cache
        // file.
        assertTrue(sent("AudioCache.broadcast.LOADED").contains("Audio294450_cache.dat"));

        Activity expanded = host.launch(Audio294452.class).get();
        assertEquals("More Bird Calls", expanded.getTitle().toString());
        assertEquals(Arrays.asList("Chirp", "Call One", "Call Two"), rows(expanded));
        assertTrue(expanded.findViewById(R.id.stop).hasOnClickListeners());
    }

    /**
     * The FILENAME extras of the broadcasts sent so far with this action.
     */
    private List<String> sent(String action) {
        List<String> names = new ArrayList<>();
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            // Matching by suffix lets callers pass actions without the package prefix, such as
            // "AudioCache.broadcast.LOADED".
            if (intent.getAction().endsWith(action)) {
                names.add(intent.getStringExtra("com.elsadex.suarakutilangpikat2018.offline.extra.FILENAME"));
            }
        }
        return names;
    }

    @Test
    public void expandablePlaylistIsExpandedSavedLoadedAgainAndRefreshed() throws Exception {
        // Suffix shared by all broadcasts from Audio294452's playlist manager.
        String manager = "Audio294452.PlaylistManager.broadcast.";
        ActivityController<Audio294452> first = host.launch(Audio294452.class);
        // On the first launch no saved file exists, so loading fails once and the playlist is
        // expanded once, leaving the JSON file behind.
        assertEquals(1, sent(manager + "PLAYLIST_NOT_LOADED").size());
        assertEquals(1, sent(manager + "PLAYLIST_EXPANDED").size());
        File json = new File(host.app.getFilesDir(), "Audio294452_playlist.json");
        assertTrue(json.exists());
        // Destroying the screen and running the host lets pending work finish before the next
        // launch reads the file.
        first.pause().stop().destroy();
        host.run();

        shadowOf(host.app).clearBroadcastIntents();
        ActivityController<Audio294452> again = host.launch(Audio294452.class);
        assertEquals(1, sent(manager + "PLAYLIST_LOADED").size());
        // The second launch loads the saved file and must not expand again, yet shows the same
        // three rows.
        assertEquals(0, sent(manager + "PLAYLIST_EXPANDED").size());
        assertEquals(Arrays.asList("Chirp", "Call One", "Call Two"), rows(again.get()));
        again.pause().stop().destroy();
        host.run();

        JSONObject saved = new JSONObject(new String(Files.readAllBytes(json.toPath()), "UTF-8"));
        // Moves dateCreated back two days (2 × 86400000 = 172800000 ms), so the next launch treats
        // the saved playlist as too old and expands it again. The resulting save leaves the status
        // SAVED.
        Files.write(json.toPath(), saved.put("dateCreated", System.currentTimeMillis() - 2 * 86400000L).toString().getBytes("UTF-8"));
        shadowOf(host.app).clearBroadcastIntents();
        Activity stale = host.launch(Audio294452.class).get();
        assertEquals(PlaylistStatus.SAVED, Audio294452_PlaylistManager.loadStatus(host.app));
        assertEquals(1, sent(manager + "PLAYLIST_EXPANDED").size());

        // While the refresh runs, its action view stays expanded; once the host has run, it
        // collapses, and a second PLAYLIST_EXPANDED has been sent.
        shadowOf(stale).clickMenuItem(R.id.refresh);
        MenuItem refresh = shadowOf(stale).getOptionsMenu().findItem(R.id.refresh);
        assertTrue(MenuItemCompat.isActionViewExpanded(refresh));
        host.run();
        assertFalse(MenuItemCompat.isActionViewExpanded(refresh));
        assertEquals(2, sent(manager + "PLAYLIST_EXPANDED").size());
    }

    @Test
    public void withoutThePlayerPrevAndNextMoveTheListCursor() {
        // AudioService cannot be bound, so the screen works without the player, and prev/next only
        // move the list's activated row.
        shadowOf(host.app).declareComponentUnbindable(new ComponentName(host.app, AudioService.class));
        Activity screen = host.launch(Audio294450.class).get();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        screen.findViewById(R.id.next).performClick();
        screen.findViewById(R.id.next).performClick();
        host.run();
        // Starting from the fresh screen, two presses of next leave row 1 activated; one prev then
        // moves the activation back to row 0 alone.
        assertTrue(list.getChildAt(1).isActivated());
        screen.findViewById(R.id.prev).performClick();
        host.run();
        assertTrue(list.getChildAt(0).isActivated());
        assertFalse(list.getChildAt(1).isActivated());
    }
}
