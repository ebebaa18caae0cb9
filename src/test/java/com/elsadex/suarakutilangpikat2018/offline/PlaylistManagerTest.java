/*
 * Drives Audio294450_PlaylistManager as an intent service under Robolectric and checks two things:
 * the broadcasts each request sends, and the status the manager reports afterwards. Each request
 * is built by intent() and run on a freshly created service. handle() reduces the broadcasts that
 * run added to short strings made of the broadcast name and any STATUS extra. The current playlist
 * is set and read through static calls on the manager and persists between requests, so each step
 * sets it, or clears it to null, before the request that depends on it. The status is read back
 * through getStatus after the run.
 */
package com.elsadex.suarakutilangpikat2018.offline;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix shared by requests and replies: intent() appends "action." plus a name, and handle()
     * strips this prefix plus "broadcast." from each reply.
     */
    private static final String M = "com.elsadex.suarakutilangpikat2018.offline.Audio294450.PlaylistManager.";
    /**
     * Every extra key starts with this, including the STATUS extra that handle() reads from the
     * broadcasts.
     */
    private static final String E = "com.elsadex.suarakutilangpikat2018.offline.PlaylistManager.extra.";
    private static final String FILE = "Audio294452_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();

    private Intent intent(String action) {
        return new Intent(app, Audio294450_PlaylistManager.class).setAction(M + "action." + action);
    }

    private IntentServiceController<Audio294450_PlaylistManager> service(Intent intent) {
        return Robolectric.buildIntentService(Audio294450_PlaylistManager.class, intent).create();
    }

    /** Handles the intent and returns "BROADCAST" or "BROADCAST STATUS" for each broadcast it sent. */
    private List<String> handle(IntentServiceController<Audio294450_PlaylistManager> service) {
        // The application's recorded broadcast list keeps growing across runs in one test, so its
        // size before handling marks where this run's broadcasts begin.
        int before = shadowOf(app).getBroadcastIntents().size();
        service.handleIntent();
        List<Intent> all = shadowOf(app).getBroadcastIntents();
        List<String> sent = new ArrayList<>();
        // For example, with two broadcasts already recorded and one new one, only the element at
        // index 2 is reported.
        for (Intent b : all.subList(before, all.size())) {
            String status = b.getStringExtra(E + "STATUS");
            // This assumes every reply action is M + "broadcast." + name; M +
            // "broadcast.PLAYLIST_SAVED" becomes "PLAYLIST_SAVED".
            String name = b.getAction().substring(M.length() + "broadcast.".length());
            // A status is appended after a space, giving strings such as "ERROR ERROR_LOADING"; a
            // broadcast without STATUS is just its name.
            sent.add(status == null ? name : name + " " + status);
        }
        return sent;
    }

    /**
     * Builds a new service for every request; tests that must act on the service before it handles
     * its intent call service() and handle() separately.
     */
    private List<String> run(Intent intent) {
        return handle(service(intent));
    }

    private Intent load(String filename) {
        return intent("LOAD").putExtra(E + "FILENAME", filename);
    }

    private PlaylistStatus status() {
        return Audio294450_PlaylistManager.getStatus(app);
    }

    @Test
    public void expandedPlaylistIsSavedAndLoadsBackFresh() {
        // EXPAND works on the current playlist, so a template carrying only the storage path is
        // installed first.
        Playlist.PlaylistBuilder template = new Playlist.PlaylistBuilder(app);
        template.storagePath = "Audio294452/playlist_776270_245788_294452";
        Audio294450_PlaylistManager.setCurrentPlaylist(template.build());
        // SAVE_AFTER_EXPANDING makes one request produce both PLAYLIST_EXPANDED and
        // PLAYLIST_SAVED, in that order. The four resource arrays supply each track's file, title,
        // description and type.
        Intent expand = intent("EXPAND").putExtra(E + "FILENAME", FILE).putExtra(E + "SAVE_AFTER_EXPANDING", true)
                .putExtra(E + "FILES_RES_ID", R.array.Audio294452_track_files)
                .putExtra(E + "TITLES_RES_ID", R.array.Audio294452_track_titles)
                .putExtra(E + "DESCRIPTIONS_RES_ID", R.array.Audio294452_track_descriptions)
                .putExtra(E + "TRACK_TYPES_RES_ID", R.array.Audio294452_track_types);
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expand));
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist saved = Audio294450_PlaylistManager.getCurrentPlaylist();
        // The expanded playlist holds three tracks, and the third, at index 2, points at
        // call_two.ogg.
        assertEquals(3, saved.size());
        assertEquals("call_two.ogg", saved.itemUriAt(2));

        // Clearing the current playlist ensures that what follows comes from the saved file, not
        // from memory.
        Audio294450_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(asList("PLAYLIST_LOADED"), run(load(FILE)));
        // A fresh load reports FRESH, while the save above left SAVED.
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist loaded = Audio294450_PlaylistManager.getCurrentPlaylist();
        // The reloaded playlist must match the saved one both as a playlist and track by track.
        assertTrue(loaded.isSameAs(saved) && loaded.matchesTracks(saved));
    }

    @Test
    public void failuresEndInTheirStatus() {
        // A LOAD with no FILENAME extra ends in a generic ERROR carrying ERROR_LOADING, not in
        // PLAYLIST_NOT_LOADED.
        assertEquals(asList("ERROR ERROR_LOADING"), run(intent("LOAD")));
        assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND"), run(load("missing.json")));
        assertEquals(PlaylistStatus.NOT_FOUND, status());

        // With no current playlist, EXPAND and SAVE have nothing to work on and end in
        // ERROR_EXPANDING and ERROR_SAVING.
        Audio294450_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(asList("ERROR ERROR_EXPANDING"), run(intent("EXPAND")));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        assertEquals(asList("ERROR ERROR_SAVING"), run(intent("SAVE").putExtra(E + "FILENAME", "old.json")));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());

        Playlist.PlaylistBuilder old = new Playlist.PlaylistBuilder(app);
        old.storagePath = "Audio294450/playlist_776270_245788_294450";
        // The playlist is dated one minute back. With a MAX_AGE_MILLISECS of 1 below, its age of
        // about 60000 ms exceeds the limit, so loading reports STALE.
        old.dateCreated = System.currentTimeMillis() - 60000;
        Audio294450_PlaylistManager.setCurrentPlaylist(old.build());
        assertEquals(asList("PLAYLIST_SAVED"), run(intent("SAVE").putExtra(E + "FILENAME", "old.json")));
        assertEquals(asList("PLAYLIST_NOT_LOADED STALE"),
                run(load("old.json").putExtra(E + "MAX_AGE_MILLISECS", 1L)));
        assertEquals(PlaylistStatus.STALE, status());

        // The service is created but not handled yet, so the CANCEL can arrive while the LOAD is
        // still pending.
        IntentServiceController<Audio294450_PlaylistManager> loading = service(load("old.json"));
        // The cancel is delivered with start id 2, as a second start command, before the queued
        // LOAD is handled; the load then ends as CANCELLED_LOADING.
        loading.get().onStartCommand(intent("CANCEL"), 0, 2);
        assertEquals(asList("ERROR CANCELLED_LOADING"), handle(loading));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
    }
}
