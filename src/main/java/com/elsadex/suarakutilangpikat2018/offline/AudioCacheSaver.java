/*
 * Persists an AudioCacheMap passed in the start intent. It writes the map into a Parcel, marshals
 * the parcel to bytes, and stores them under the given name with openFileOutput; AudioCacheLoader
 * reverses these steps. Each request, handled on the service's worker thread, ends with one
 * broadcast carrying the filename.
 */
package com.elsadex.suarakutilangpikat2018.offline;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the parceled cache map to a file in the app's files directory and broadcasts SAVED or
 * ERROR with the filename.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.elsadex.suarakutilangpikat2018.offline.extra.FILENAME");
        final AudioCacheMap cache = intent.getParcelableExtra("com.elsadex.suarakutilangpikat2018.offline.extra.AUDIO_CACHE");
        final Intent broadcast = new Intent();
        final Parcel parcel = Parcel.obtain();
        try {
            cache.writeToParcel(parcel, 0);
            // MODE_PRIVATE truncates any earlier file with the same name, so the newest save
            // replaces the old one.
            final FileOutputStream out = openFileOutput(filename, MODE_PRIVATE);
            try {
                // The raw parcel bytes are the file's whole content, with no header or version, so
                // the layout is exactly what writeToParcel produces.
                out.write(parcel.marshall());
            } finally {
                out.close();
            }
            broadcast.setAction("com.elsadex.suarakutilangpikat2018.offline.AudioCacheSaver.broadcast.SAVED");
        } catch (IOException e) {
            broadcast.setAction("com.elsadex.suarakutilangpikat2018.offline.AudioCacheSaver.broadcast.ERROR");
        } finally {
            // Recycled in every case, including when opening or writing the file fails.
            parcel.recycle();
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.elsadex.suarakutilangpikat2018.offline.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }
}
