/*
 * Copies one source to one target path for each queued intent, on the IntentService worker thread.
 * onStartCommand sees every intent first on the main thread, so a cancel for the URI being copied
 * sets the volatile flag while the copy loop runs. The cancel intent itself later reaches
 * onHandleIntent and is skipped there. open chooses a file or an HTTP connection, the loop copies
 * in 8 KB chunks until the end or a cancel, and every outcome is broadcast with the source URI and
 * target path.
 */
package com.elsadex.suarakutilangpikat2018.offline;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Copies a local file or an http(s) URL to a path, one request at a time, and broadcasts
 * DOWNLOADING and then DOWNLOADED, CANCELLED or ERROR. A CANCEL request is taken on the main thread
 * and stops the running copy if it is for the same URI.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.elsadex.suarakutilangpikat2018.offline.FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI = "com.elsadex.suarakutilangpikat2018.offline.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.elsadex.suarakutilangpikat2018.offline.extra.TO_PATH";

    /**
     * The URI being copied, or null between copies. Written by the worker thread, read by the main
     * thread.
     */
    private volatile String currentURI;
    /**
     * Set by a matching cancel on the main thread and read by the copy loop before each chunk.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            final String fileURI = intent.getStringExtra(EXTRA_FROM_URI);
            // Only the running URI can be cancelled. A CANCEL for a URI still waiting in the queue
            // finds a different currentURI and is ignored.
            if (fileURI != null && fileURI.equals(currentURI)) {
                cancelled = true;
            }
        }
        // The cancel intent is queued as well, so the service stops only after its last request.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // A cancel was already applied in onStartCommand.
            return;
        }
        final String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        // Reset before currentURI is set, so a cancel left over from an earlier copy cannot stop
        // this one.
        cancelled = false;
        currentURI = fromURI;
        broadcast("com.elsadex.suarakutilangpikat2018.offline.FileDownloader.broadcast.DOWNLOADING", fromURI, toPath);
        try {
            final InputStream in = open(fromURI, intent.getStringExtra(
                    "com.elsadex.suarakutilangpikat2018.offline.extra.ACCEPT_HEADER"),
                    intent.getStringArrayListExtra(
                            "com.elsadex.suarakutilangpikat2018.offline.extra.UNACCEPTABLE_MIME_TYPES"));
            try {
                final OutputStream out = new FileOutputStream(toPath);
                try {
                    final byte[] buffer = new byte[8192];
                    int count;
                    // The flag is checked before each read, so a cancel takes effect after at most
                    // one more 8192-byte chunk, or once a blocked read returns.
                    while (!cancelled && (count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            // A cancelled copy leaves a partial file, so it is deleted before CANCELLED goes out.
            if (cancelled) {
                new File(toPath).delete();
                broadcast("com.elsadex.suarakutilangpikat2018.offline.FileDownloader.broadcast.CANCELLED", fromURI, toPath);
            } else {
                final Intent broadcast = newBroadcast("com.elsadex.suarakutilangpikat2018.offline.FileDownloader.broadcast.DOWNLOADED", fromURI, toPath);
                // AUTOPLAY is passed through from the request unchanged; it is false when absent.
                broadcast.putExtra("com.elsadex.suarakutilangpikat2018.offline.extra.AUTOPLAY",
                        intent.getBooleanExtra("com.elsadex.suarakutilangpikat2018.offline.extra.AUTOPLAY", false));
                sendBroadcast(broadcast);
            }
        } catch (IOException e) {
            // No partial file is left behind.
            new File(toPath).delete();
            final Intent broadcast = newBroadcast("com.elsadex.suarakutilangpikat2018.offline.FileDownloader.broadcast.ERROR", fromURI, toPath);
            broadcast.putExtra("com.elsadex.suarakutilangpikat2018.offline.extra.ERROR_MESSAGE", e.toString());
            sendBroadcast(broadcast);
        } finally {
            // Cleared in every outcome, so a later cancel for the same URI does not match while
            // nothing is running.
            currentURI = null;
        }
    }

    /**
     * Open a URL with the Accept header, refusing the listed content types, or else a file path.
     */
    private InputStream open(String fromURI, String accept, ArrayList<String> unacceptables)
            throws IOException {
        final String lower = fromURI.toLowerCase(Locale.US);
        if (!lower.startsWith("http://") && !lower.startsWith("https://")) {
            return new FileInputStream(fromURI);
        }
        final HttpURLConnection connection = (HttpURLConnection) new URL(fromURI).openConnection();
        connection.setRequestProperty("Accept", accept);
        // An error status throws here, before the content type is looked at.
        final InputStream in = connection.getInputStream();
        final String type = connection.getContentType();
        // Example: "text/html; charset=utf-8" is compared as "text/html". A response with no
        // content type is accepted.
        if (type != null && unacceptables.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
            in.close();
            // The IOException reaches the catch in onHandleIntent, which broadcasts ERROR with
            // this message.
            throw new IOException("Unacceptable content type: " + type);
        }
        return in;
    }

    private Intent newBroadcast(String action, String fromURI, String toPath) {
        final Intent broadcast = new Intent();
        broadcast.setAction(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, fromURI);
        broadcast.putExtra(EXTRA_TO_PATH, toPath);
        return broadcast;
    }

    private void broadcast(String action, String fromURI, String toPath) {
        sendBroadcast(newBroadcast(action, fromURI, toPath));
    }
}
