/*
 * An IntentService that handles each request on its worker thread. onHandleIntent takes the file
 * name from the intent, read() turns the file's bytes back into a parcel, and
 * AudioCacheMap.CREATOR rebuilds the map. Every request ends in exactly one broadcast carrying the
 * filename, so listeners can match replies to requests.
 */
package com.elsadex.suarakutilangpikat2018.offline;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads a cache map written by AudioCacheSaver from the app's files directory and broadcasts LOADED
 * with the map, or ERROR, with the filename. A file that does not exist yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.elsadex.suarakutilangpikat2018.offline.extra.FILENAME");
        final Intent broadcast = new Intent();
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.elsadex.suarakutilangpikat2018.offline.extra.FILENAME", filename);
        try {
            // getFileStreamPath resolves the name inside the app's files directory, the same place
            // where AudioCacheSaver's openFileOutput writes.
            final File file = getFileStreamPath(filename);
            // A new map, never AudioCacheMap.EMPTY: the service attaches its listener to it.
            AudioCacheMap cache = new AudioCacheMap();
            if (file.exists()) {
                cache = read(file);
            }
            broadcast.setAction("com.elsadex.suarakutilangpikat2018.offline.AudioCacheLoader.broadcast.LOADED");
            broadcast.putExtra("com.elsadex.suarakutilangpikat2018.offline.extra.AUDIO_CACHE", cache);
        } catch (IOException | RuntimeException e) {
            // A file that is not a saved map fails while unparceling, with a RuntimeException.
            broadcast.setAction("com.elsadex.suarakutilangpikat2018.offline.AudioCacheLoader.broadcast.ERROR");
        }
        sendBroadcast(broadcast);
    }

    /**
     * Loads the whole file into memory first, because Parcel.unmarshall needs a single byte array.
     * The 8192-byte buffer only sets the chunk size of the copy.
     */
    private static AudioCacheMap read(File file) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final FileInputStream in = new FileInputStream(file);
        try {
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        final byte[] data = bytes.toByteArray();
        final Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(data, 0, data.length);
            // unmarshall leaves the position at the end of the data, so it is rewound to 0 here.
            // Without this, createFromParcel would read nothing valid.
            parcel.setDataPosition(0);
            return AudioCacheMap.CREATOR.createFromParcel(parcel);
        } finally {
            // The parcel goes back to the pool even when unparceling throws. The returned map
            // holds only strings and enums copied out of it.
            parcel.recycle();
        }
    }
}
