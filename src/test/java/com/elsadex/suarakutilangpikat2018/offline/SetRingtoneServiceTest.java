/*
 * Runs SetRingtoneService as an intent service on items it must refuse, and checks the last
 * broadcast it sends. It also checks that nothing reached the media provider or the default
 * notification sound. Media is a minimal ContentProvider that keeps inserted rows by path and
 * answers getType from each row's MIME_TYPE. setUp registers it under both the "media" and
 * "0@media" authorities, and ScreenActionsTest reuses the class.
 */
package com.elsadex.suarakutilangpikat2018.offline;

import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.provider.MediaStore.MediaColumns.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix of the service's extra keys and of the actions it broadcasts, such as P + "ERROR".
     */
    private static final String P = "com.elsadex.suarakutilangpikat2018.offline.SetRingtoneService.";
    private static final String FOLDER = "Audio294452/playlist_776270_245788_294452";

    /** The host's media provider: keeps inserted rows and tells their MIME types. */
    public static class Media extends ContentProvider {
        /**
         * Rows are keyed by the path of the URI handed back from insert, so a URI returned earlier
         * can be looked up again.
         */
        final Map<String, ContentValues> rows = new HashMap<>();
        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            Uri row = ContentUris.withAppendedId(uri, rows.size() + 1);
            rows.put(row.getPath(), values);
            return row;
        }
        @Override public String getType(Uri uri) {
            // Answers with the MIME_TYPE stored when the row was inserted.
            return rows.get(uri.getPath()).getAsString(MIME_TYPE);
        }
        /**
         * The remaining operations are no-ops: query returns null, and update and delete report 0
         * rows.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private Media media;

    @Before
    public void setUp() {
        media = Robolectric.setupContentProvider(Media.class, "media");
        // RingtoneManager asks it for the MIME type through content://0@media/...
        ShadowContentResolver.registerProviderInternal("0@media", media);
    }

    /**
     * Passes the item, FOLDER and the sound type, handles the intent once, and returns the newest
     * recorded broadcast, because the list grows across runs.
     */
    private Intent run(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class).putExtra(P + "AUDIO_ITEM", item)
                .putExtra(P + "AUDIO_FOLDER", FOLDER).putExtra(P + "RINGTONE_TYPE", type);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    @Test
    public void liveStreamAndMissingAssetEndInError() {
        // A live-stream item is refused with a message naming the sound type.
        AudioItem live = new AudioItem("Radio", "http://127.0.0.1:9/live", "", AudioItem.Type.LIVE_STREAM);
        Intent refused = run(live, TYPE_NOTIFICATION);
        assertEquals(P + "ERROR", refused.getAction());
        assertEquals("A live stream cannot be set as the notification sound.",
                refused.getStringExtra(P + "ERROR_MESSAGE"));

        // An asset missing from FOLDER also ends in ERROR.
        AudioItem gone = new AudioItem("Gone", "gone.ogg", "", AudioItem.Type.ASSET);
        assertEquals(P + "ERROR", run(gone, TYPE_NOTIFICATION).getAction());
        // Neither refusal inserted a media row or set a default notification sound.
        assertTrue(media.rows.isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, TYPE_NOTIFICATION));
    }
}
