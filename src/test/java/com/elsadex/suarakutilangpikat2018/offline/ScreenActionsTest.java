/*
 * Before each test, installs the fake media provider from SetRingtoneServiceTest, so ringtone
 * copies land in its rows map, and marks external storage as mounted. contextMenu() long-presses a
 * row and lists the items of the dialog that appears; pick() finds an item by title, clicks it and
 * lets the host finish the resulting work. openSavedPlaylist() writes a four-track playlist file
 * before launching Audio294452, so the screen loads those tracks instead of its own. The
 * track-info tests read the dialog's fields with info() and close it with closeInfo() between
 * rows. Permission to write settings is switched through the AppOps shadow.
 */
package com.elsadex.suarakutilangpikat2018.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.TextView;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import com.elsadex.suarakutilangpikat2018.offline.stubs.StreamServer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The row actions of the context menu (track info, sounds, share) and the menu's Share, as a user
 * reaches them.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenActionsTest {

    /**
     * Storage path of the saved playlist; it is also the asset folder the chirp file is opened
     * from.
     */
    private static final String FOLDER = "Audio294452/playlist_776270_245788_294452";

    private final Host host = new Host();
    /**
     * Same provider class as SetRingtoneServiceTest; its rows map is keyed by the path of each
     * inserted URI.
     */
    private SetRingtoneServiceTest.Media media;
    /**
     * Set by each test and read by the helpers, which all act on the current screen.
     */
    private Activity activity;

    @Before
    public void hostPart() {
        media = Robolectric.setupContentProvider(SetRingtoneServiceTest.Media.class, "media");
        // Registering the same instance under "0@media" as well sends lookups under both
        // authorities to one rows map.
        ShadowContentResolver.registerProviderInternal("0@media", media);
        // Storage starts mounted, so sound actions are not refused for lack of it; one test
        // unmounts it later on purpose.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Long-presses a row and returns the titles its context menu offers.
     */
    private List<String> contextMenu(int row) {
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            titles.add(list.getItemAtPosition(i).toString());
        }
        return titles;
    }

    /**
     * Looking the item up by title keeps tests independent of menu order, which changes when, for
     * example, no phone is present.
     */
    private void pick(int row, String title) {
        int position = contextMenu(row).indexOf(title);
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Clicks the found item, passing its position as both position and id.
        list.performItemClick(list.getChildAt(position), position, position);
        host.run();
    }

    private void writeSettings(int mode) {
        // Sets this app's write-settings app-op mode, which decides whether the screen must send
        // the user to the system settings first.
        shadowOf((AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), activity.getPackageName(), mode);
    }

    @Test
    public void setAsSoundAsksForPermissionsThenMakesTheTrackEachDefault() throws Exception {
        activity = host.launch(Audio294450.class).get();
        // With write-settings ignored, the first sound request has to go through the permission
        // flow.
        writeSettings(AppOpsManager.MODE_IGNORED);
        pick(0, "Set as ringtone");
        // Write-settings first, through the system screen.
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run();
        // The screen started the system settings screen for a result; the test grants the op and
        // then returns RESULT_OK as if the user came back.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        // Then storage.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        host.run();
        // Both permissions are now held, so these picks act at once: row 1 becomes the
        // notification sound and row 0 the alarm.
        pick(1, "Set as notification sound");
        pick(0, "Set as alarm sound");
        byte[] first = Files.readAllBytes(asset("morning_call.ogg").toPath());
        // The ringtone and the alarm both come from row 0, so they must hold the bytes of
        // morning_call.ogg; the notification holds evening_song.ogg.
        assertArrayEquals(first, sound(RingtoneManager.TYPE_RINGTONE));
        assertArrayEquals(Files.readAllBytes(asset("evening_song.ogg").toPath()), sound(RingtoneManager.TYPE_NOTIFICATION));
        assertArrayEquals(first, sound(RingtoneManager.TYPE_ALARM));
        // The alarm's provider row must be flagged as an alarm, and its copied file must sit in
        // the public Alarms directory.
        android.content.ContentValues alarm = media.rows.get(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM).getPath());
        assertTrue(alarm.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS).getPath(),
                new File(alarm.getAsString(MediaStore.MediaColumns.DATA)).getParent());
    }

    private File asset(String name) throws Exception {
        // Assets are not files on disk, so the asset is copied to a temporary file whose bytes can
        // be compared.
        File copy = File.createTempFile("asset", ".ogg");
        Files.copy(host.app.getAssets().open("Audio294450/playlist_776270_245788_294450/" + name), copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        return copy.toPath().toFile();
    }

    private byte[] sound(int type) throws Exception {
        // The path of the default sound's URI is the key into media.rows, and that row's DATA
        // column names the copied file.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        return Files.readAllBytes(new File(media.rows.get(uri.getPath()).getAsString(MediaStore.MediaColumns.DATA)).toPath());
    }

    /**
     * Audio294452 with a saved playlist: a tagged asset, an asset that is gone, and a live stream.
     */
    private ActivityController<Audio294452> openSavedPlaylist(String streamUrl, String silentUrl) throws Exception {
        // Builds a playlist named "Saved" in FOLDER. className ties it to Audio294452, and the
        // empty description of the fourth track lets a test see missing own data.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(FOLDER, "Saved");
        builder.className = Audio294452.class.getName();
        Playlist saved = builder.addTracks(new String[]{"chirp.ogg", "gone.ogg", streamUrl, silentUrl},
                new String[]{"Chirp", "Gone", "Radio", "Silent"}, new String[]{"Own chirp", "Own gone", "Own radio", ""},
                new String[]{"asset", "asset", "live_stream", "live_stream"}).build();
        // The file is written under the name Audio294452 loads, before the launch, so the screen
        // shows these four tracks.
        new Playlist.PlaylistLoader(saved).save(host.app, "Audio294452_playlist.json");
        ActivityController<Audio294452> controller = host.launch(Audio294452.class);
        activity = controller.get();
        return controller;
    }

    /**
     * Closes the info dialog with its button. Robolectric prepares a managed dialog only when it
     * creates it, so the closed one is removed for the next showing to be filled anew.
     */
    private void closeInfo() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run();
        // Dialog 2 is the info dialog just closed; removing it makes the next showing build and
        // fill a new one.
        activity.removeDialog(2);
    }

    private String info(int id) {
        android.view.View view = ((Dialog) ShadowDialog.getLatestDialog()).findViewById(id);
        // Hidden fields read as "", so assertions can list them alongside visible ones.
        return view.getVisibility() == android.view.View.VISIBLE ? ((TextView) view).getText().toString() : "";
    }

    @Test
    public void trackInfoShowsTagsOwnDataOrStationFigures() throws Exception {
        // The station is named "Bird FM" with bitrate 64 and a maximum of 20 listeners, the
        // figures the info text must show.
        StreamServer server = new StreamServer("Bird FM", 64, 20);
        server.start();
        try {
            ActivityController<Audio294452> controller = openSavedPlaylist(server.url(), "");
            AssetFileDescriptor chirp = host.app.getAssets().openFd(FOLDER + "/chirp.ogg");
            // The shadow retriever keys a file descriptor source by the given string. Mapping it
            // to "asset@" plus its offset lets tags be registered for this one asset, using its
            // start offset within the package.
            DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
            String key = "asset@" + chirp.getStartOffset();
            ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_TITLE, "Chirp Tag");
            ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Kutilang");
            ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Calls");
            ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");
            pick(0, "Track info");
            // Tag values fill the title, artist, album and year, while the description comes from
            // the playlist's own data.
            assertEquals(Arrays.asList("Chirp Tag", "Kutilang", "Calls", "2018", "Own chirp"), Arrays.asList(info(R.id.title_text),
                    info(R.id.artist_text), info(R.id.album_text), info(R.id.year_text), info(R.id.description_text)));
            closeInfo();

            pick(1, "Track info");
            // The missing asset has no tags, so its own title is shown and the artist is hidden.
            assertEquals(Arrays.asList("Gone", "", "Own gone"), Arrays.asList(info(R.id.title_text), info(R.id.artist_text), info(R.id.description_text)));
            closeInfo();

            // The socket connects and waits for the first byte so the server counts one listener
            // while the info is fetched. It closes only after the pick.
            try (Socket listener = new Socket("127.0.0.1", server.port())) {
                listener.getOutputStream().write("GET /stream HTTP/1.0\r\n\r\n".getBytes());
                listener.getInputStream().read();
                pick(2, "Track info");
            }
            // For a stream, the title joins the track title and the station name with a blank
            // line.
            assertEquals("Radio\n\nBird FM", info(R.id.title_text));
            assertTrue(info(R.id.shoutcast_text).startsWith("Online\nListeners: 1 (1 unique)\nPeak listeners: 1\nMax listeners: 20\nBitrate: 64 kbps"));

            // The info dialog comes back after a rotation.
            activity = controller.recreate().get();
            host.run();
            assertEquals("Radio\n\nBird FM", info(R.id.title_text));
            closeInfo();

            // A rotation while the tags are read, before the playlist is loaded again.
            int row = contextMenu(0).indexOf("Track info");
            ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            // An executor that drops tasks keeps the tag read from running; idling shows the
            // progress dialog. The inline executor is then restored so the read started after
            // recreation completes.
            ShadowPausedAsyncTask.overrideExecutor(task -> { });
            list.performItemClick(list.getChildAt(row), row, row);
            shadowOf(Looper.getMainLooper()).idle();
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
            activity = controller.recreate().get();
            // The framework prepares the saved progress dialog again; Robolectric's activity keeps
            // no managed dialogs, so this does its part.
            activity.showDialog(3);
            host.run();
            // After the host runs, the reloaded screen shows the chirp tags, so the interrupted
            // read was carried out again.
            assertEquals("Chirp Tag", info(R.id.title_text));
        } finally {
            server.stop();
        }
    }

    @Test
    public void cancellingTheProgressStopsTheFetch() throws Exception {
        // A real thread pool lets the fetch block in the background instead of running inline on
        // the test thread.
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // The server socket never accepts a connection or answers, so fetching row 3, the silent
        // stream, waits until it is stopped.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            openSavedPlaylist("http://127.0.0.1:9/", "http://127.0.0.1:" + silent.getLocalPort() + "/");
            int row = contextMenu(3).indexOf("Track info");
            ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            list.performItemClick(list.getChildAt(row), row, row);
            // The progress dialog is cancelled while the fetch is still waiting.
            ShadowDialog.getLatestDialog().cancel();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The host runs only after the silent socket has closed.
        host.run();
        assertFalse(((Audio294452) activity).showingTrackInfo);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void soundsAreRefusedForAStreamWithoutStorageAndRingtonesWithoutAPhone() throws Exception {
        // Storage permission is granted, so each refusal below comes from the track type or the
        // storage state instead.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openSavedPlaylist("http://127.0.0.1:9/", "");
        // Row 2 is the live stream, which cannot become a sound.
        pick(2, "Set as alarm sound");
        assertEquals("A live stream cannot be set as the alarm sound.", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // With storage unmounted, even an asset is refused, and neither refusal starts a service.
        pick(0, "Set as notification sound");
        assertEquals("Cannot set the notification sound: no external storage.", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(host.app).getNextStartedService() == null);
        assertTrue(contextMenu(0).contains("Set as ringtone"));
        // With no phone, "Set as ringtone" disappears from the menu.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(contextMenu(0).contains("Set as ringtone"));
    }

    @Test
    public void shareSendsTheListeningToLineOfTheTrackOrOfWhatPlays() {
        activity = host.launch(Audio294450.class).get();
        // Sharing from a row uses that row's title.
        pick(1, "Share");
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals("Listening to Evening Song", sent.getStringExtra(Intent.EXTRA_TEXT));
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(0).performClick();
        host.run();
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Morning Call", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
