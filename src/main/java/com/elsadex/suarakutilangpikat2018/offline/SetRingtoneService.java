/*
 * Handles one intent at a time on the IntentService worker thread. It maps the requested type to a
 * folder, a MediaStore column and a label, copies the sound into that folder, replaces the
 * MediaStore row for the copy and points the type's default at the new row. Each early return
 * first sends an ERROR broadcast carrying the type.
 */
package com.elsadex.suarakutilangpikat2018.offline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.elsadex.suarakutilangpikat2018.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Copies a track's sound into the shared folder for a RingtoneManager type, registers the copy
 * with the MediaStore as that kind of sound and makes it the default of the type. The outcome is
 * broadcast as RINGTONE_SET with the new sound's uri, or as ERROR with a message.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final AudioItem item = intent.getParcelableExtra(
                "com.elsadex.suarakutilangpikat2018.offline.SetRingtoneService.AUDIO_ITEM");
        final String folder = intent.getStringExtra(
                "com.elsadex.suarakutilangpikat2018.offline.SetRingtoneService.AUDIO_FOLDER");
        // A missing type extra reads as -1, which matches no case and ends in the default branch's
        // error.
        final int type = intent.getIntExtra(
                "com.elsadex.suarakutilangpikat2018.offline.SetRingtoneService.RINGTONE_TYPE", -1);

        // Each type has its own shared folder, MediaStore flag and label.
        final String directory;
        final String kindColumn;
        final int labelId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                kindColumn = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                kindColumn = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                kindColumn = MediaStore.Audio.AudioColumns.IS_ALARM;
                labelId = R.string.alarm_sound;
                break;
            default:
                broadcastError(type, "Invalid type: " + type);
                return;
        }

        // A live stream never ends, so there is no file to copy.
        if (item.type.isLiveStream()) {
            broadcastError(type, getString(R.string.unable_to_set_live_stream, getString(labelId)));
            return;
        }

        // The copy keeps the source's file name, so its extension still names the format. An
        // earlier copy of the same track is overwritten.
        final File dir = Environment.getExternalStoragePublicDirectory(directory);
        dir.mkdirs();
        // Only the last path segment of the item's uri is kept; e.g. uri "sounds/bird.mp3" becomes
        // bird.mp3 in the chosen folder.
        final File file = new File(dir, new File(Uri.parse(item.uri).getPath()).getName());
        try {
            // openSound runs first and copy closes its stream, so a failure while opening or
            // writing is reported as ERROR with the exception text.
            copy(openSound(item, folder), file);
        } catch (IOException e) {
            broadcastError(type, e.toString());
            return;
        }

        // The MIME type follows the extension. One the platform does not know is taken for MP3.
        final String path = file.getAbsolutePath();
        // The text after the last dot is lowercased, e.g. ".../bird.MP3" gives "mp3"; a name
        // without a dot passes the whole path, since lastIndexOf gives -1 and substring starts at
        // 0.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.US));
        if (mimeType == null) {
            mimeType = "audio/mpeg";
        }
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        // Marks the row as the requested kind, using the column picked by the switch.
        values.put(kindColumn, true);

        // The row of an earlier copy at the same path is replaced, not duplicated.
        getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        final Uri soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                values);
        // insert can return null, and without a uri there is nothing to set as the default.
        if (soundUri == null) {
            broadcastError(type, "The media store did not take " + path);
            return;
        }
        // The default is set to the content uri the insert returned, not to the file path.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);

        final Intent broadcast = new Intent();
        broadcast.setAction("com.elsadex.suarakutilangpikat2018.offline.SetRingtoneService.RINGTONE_SET");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.elsadex.suarakutilangpikat2018.offline.SetRingtoneService.RINGTONE_TYPE", type);
        broadcast.putExtra("com.elsadex.suarakutilangpikat2018.offline.SetRingtoneService.RINGTONE_URI",
                soundUri.toString());
        sendBroadcast(broadcast);
    }

    /**
     * Opens a remote item by its URL, and any other item as an asset under the playlist's folder
     * (or at the top of the assets when the folder is empty).
     */
    private InputStream openSound(AudioItem item, String folder) throws IOException {
        if (item.isRemote()) {
            // A remote item is fetched over the network on this worker thread through
            // URL.openStream.
            return new URL(item.uri).openStream();
        }
        // For folder "p" and uri "a.mp3" this opens asset "p/a.mp3".
        return getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
    }

    /**
     * Writes the whole stream to the file and closes both.
     */
    private static void copy(InputStream in, File file) throws IOException {
        // The outer finally closes the input even when FileOutputStream itself throws, and the
        // inner one closes the output when a read or write throws; the exception still propagates
        // either way.
        try {
            final OutputStream out = new FileOutputStream(file);
            try {
                final byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Sends the type along with the message so a receiver can tell which kind of sound failed; the
     * type may be the invalid value itself.
     */
    private void broadcastError(int type, String message) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.elsadex.suarakutilangpikat2018.offline.SetRingtoneService.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.elsadex.suarakutilangpikat2018.offline.SetRingtoneService.RINGTONE_TYPE", type);
        broadcast.putExtra("com.elsadex.suarakutilangpikat2018.offline.SetRingtoneService.ERROR_MESSAGE", message);
        sendBroadcast(broadcast);
    }
}
