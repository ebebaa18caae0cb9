/*
 * Keeps an in-memory audio cache map for a bound or started Android service, forwards the
 * AudioCacheStore calls to it, and hands slow work to the separate loader, saver and downloader
 * services, whose results come back as broadcasts. A load of a different file first saves the
 * loaded one into pendingLoad's queue: the saver receiver starts the pending load once that save
 * ends, whatever its outcome. Downloader broadcasts update item flags and status in the map, and
 * the map's listener turns status changes into STATUS_CHANGE broadcasts and calls to an optional
 * outside listener. Receivers are registered in onCreate and removed in onDestroy, which then
 * saves the loaded file and drops the map.
 */
package com.elsadex.suarakutilangpikat2018.offline;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.elsadex.suarakutilangpikat2018.R;
import com.elsadex.suarakutilangpikat2018.offline.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheStore {

    /**
     * The live cache map. It is replaced wholesale by the map the loader parcels back and set to
     * null in onDestroy, which is why every delegating method below checks for null first.
     */
    private AudioCacheStore                 cache = new AudioCacheMap();
    private FileDownloaderReceiver          downloaderReceiver;
    private AudioCacheLoaderReceiver        loaderReceiver;
    private AudioCacheSaverReceiver         saverReceiver;
    /**
     * Name of the file whose contents are now in cache; empty until the first LOADED broadcast for
     * the current request arrives. requestLoad uses it to decide between loading directly and
     * saving first.
     */
    private String                          loadedFile = "";
    /**
     * Names of the load and save in flight. Receivers drop result broadcasts whose filename
     * differs, and startLoad and startSave ignore a second request for the same name while it is
     * still set.
     */
    private String                          loadingFile;
    private String                          savingFile;
    /**
     * File to load once the running save finishes; empty means nothing is waiting. Cleared when
     * that load starts or completes so it cannot be started twice.
     */
    private String                          pendingLoad = "";
    private boolean                         loading;
    private boolean                         saving;
    /**
     * Outside listener set through setListener; it is never handed to the map, only called from
     * the map's own listener.
     */
    private CacheListener                   listener;
    private final Handler                   handler = new Handler();

    /**
     * Handles results from the loader service. Each branch acts only when the filename extra
     * equals loadingFile, so results for an earlier or unknown request are ignored and the
     * in-flight state stays as it was.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elsadex.suarakutilangpikat2018.offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra(
                        "com.elsadex.suarakutilangpikat2018.offline.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    loadedFile = filename;
                    // The parcelled map is a new object with no listener of its own, so the relay
                    // listener from onCreate is lost and has to be attached again just below.
                    cache = (AudioCacheMap) intent.getParcelableExtra(
                            "com.elsadex.suarakutilangpikat2018.offline.extra.AUDIO_CACHE");
                    // A load that finishes is no longer pending, even if it was started some other
                    // way than through the saver receiver.
                    if (filename.equals(pendingLoad)) {
                        pendingLoad = "";
                    }

                    // Add a listener.
                    cache.setListener(new CacheListener() {
                        @Override
                        public final void onStatusChanged(String fileURI, CacheState status) {
                            broadcastStatus(fileURI, status);
                            if (listener != null) {
                                listener.onStatusChanged(fileURI, status);
                            }
                        }
                    });

                    // loadedFile is already set before LOADED goes out, so a receiver reacting to
                    // it sees the new name through requestLoad.
                    broadcastLoaded(filename);
                    loading = false;
                    loadingFile = "";
                }
            } else if ("com.elsadex.suarakutilangpikat2018.offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // A cancelled or failed load leaves loadedFile and the old map untouched; only the
                // in-flight marker is cleared.
                final String filename = intent.getStringExtra(
                        "com.elsadex.suarakutilangpikat2018.offline.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loading = false;
                    loadingFile = "";
                }
            } else if ("com.elsadex.suarakutilangpikat2018.offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra(
                        "com.elsadex.suarakutilangpikat2018.offline.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    // The general error broadcast carries an empty FILE extra, so listeners cannot
                    // tell which load failed from this broadcast alone.
                    broadcastError();
                    loading = false;
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles results from the saver service. Saved, cancelled and error all end the save the same
     * way and then start any pending load, so a requested load still happens when the save of the
     * previous file failed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elsadex.suarakutilangpikat2018.offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.elsadex.suarakutilangpikat2018.offline.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastSaved(filename);
                    saving = false;
                    savingFile = "";
                    // Example: loadedFile "a.dat", requestLoad("b.dat") sets pendingLoad "b.dat"
                    // and saves "a.dat"; when SAVED for "a.dat" arrives here, startLoad("b.dat")
                    // runs. startLoad already clears pendingLoad, so the next line only matters
                    // when startLoad returned early.
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        startLoad(pendingLoad);
                        pendingLoad = "";
                    }
                }
            } else if ("com.elsadex.suarakutilangpikat2018.offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.elsadex.suarakutilangpikat2018.offline.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    saving = false;
                    savingFile = "";
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        startLoad(pendingLoad);
                        pendingLoad = "";
                    }
                }
            } else if ("com.elsadex.suarakutilangpikat2018.offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.elsadex.suarakutilangpikat2018.offline.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    saving = false;
                    savingFile = "";
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        startLoad(pendingLoad);
                        pendingLoad = "";
                    }
                }
            }
        }
    }

    /**
     * Maps downloader broadcasts onto cache items, keyed by the FROM_URI extra. URIs that are
     * empty or not already in the map are ignored, so a download must be registered through
     * download() or the map before its results count.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.elsadex.suarakutilangpikat2018.offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fileURI = intent.getStringExtra("com.elsadex.suarakutilangpikat2018.offline.extra.FROM_URI");
                if (fileURI != null && fileURI.length() > 0 && cache.contains(fileURI)) {
                    final String toPath = intent.getStringExtra("com.elsadex.suarakutilangpikat2018.offline.extra.TO_PATH");
                    // The status change reaches listeners through the map's listener; the
                    // DOWNLOADING broadcast sent next also carries the target path.
                    cache.setStatus(fileURI, CacheState.DOWNLOADING);
                    broadcastDownloading(fileURI, toPath);
                }
            }

            if ("com.elsadex.suarakutilangpikat2018.offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fileURI = intent.getStringExtra("com.elsadex.suarakutilangpikat2018.offline.extra.FROM_URI");
                if (fileURI != null && fileURI.length() > 0 && cache.contains(fileURI)) {
                    final String toPath = intent.getStringExtra("com.elsadex.suarakutilangpikat2018.offline.extra.TO_PATH");
                    // The cached flag goes up together with the DOWNLOADED status; download() and
                    // deleteFile() later rely on isCached to take their shortcuts.
                    cache.setCached(fileURI, true);
                    cache.setStatus(fileURI, CacheState.DOWNLOADED);
                    // The autoplay flag is echoed from the downloader's broadcast into this
                    // service's own DOWNLOADED broadcast.
                    final boolean autoplay = intent.getBooleanExtra("com.elsadex.suarakutilangpikat2018.offline.extra.AUTOPLAY",
                            false);
                    broadcastDownloaded(fileURI, toPath, autoplay);
                }
            } else if ("com.elsadex.suarakutilangpikat2018.offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fileURI = intent.getStringExtra("com.elsadex.suarakutilangpikat2018.offline.extra.FROM_URI");
                if (fileURI != null && fileURI.length() > 0 && cache.contains(fileURI)) {
                    // Cancellation only changes the status; no separate CANCELLED broadcast is
                    // sent for downloads here.
                    cache.setStatus(fileURI, CacheState.CANCELLED);
                }
            } else if ("com.elsadex.suarakutilangpikat2018.offline.FileDownloader.broadcast.ERROR".equals(action))     {
                String fileURI = intent.getStringExtra("com.elsadex.suarakutilangpikat2018.offline.extra.FROM_URI");
                if (fileURI != null && fileURI.length() > 0 && cache.contains(fileURI)) {
                    cache.setStatus(fileURI, CacheState.ERROR);
                    String errorMessage = intent.getStringExtra(
                            "com.elsadex.suarakutilangpikat2018.offline.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // REMARK Error message gets broadcasted through the file extra.
                        broadcastError(errorMessage);
                    } else {
                        // No message from the downloader, so the plain ERROR broadcast with an
                        // empty FILE extra is used.
                        broadcastError();
                    }
                }
            }
        }
    }

    /**
     * Shared by the loader and saver receivers, so the CANCELLED broadcast alone does not say
     * whether a load or a save was cancelled.
     */
    final void broadcastCancelled(String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.elsadex.suarakutilangpikat2018.offline.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.elsadex.suarakutilangpikat2018.offline.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }

    private void broadcastDownloaded(final String fileURI, final String toPath,
            final boolean autoplay) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.elsadex.suarakutilangpikat2018.offline.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.elsadex.suarakutilangpikat2018.offline.extra.FROM_URI", fileURI);
        broadcastIntent.putExtra("com.elsadex.suarakutilangpikat2018.offline.extra.TO_PATH", toPath);
        broadcastIntent.putExtra("com.elsadex.suarakutilangpikat2018.offline.extra.AUTOPLAY", autoplay);
        sendBroadcast(broadcastIntent);
    }

    private void broadcastDownloading(String fileURI, String toPath) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.elsadex.suarakutilangpikat2018.offline.AudioCache.broadcast.DOWNLOADING");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.elsadex.suarakutilangpikat2018.offline.extra.FROM_URI", fileURI);
        broadcast.putExtra("com.elsadex.suarakutilangpikat2018.offline.extra.TO_PATH", toPath);
        sendBroadcast(broadcast);
    }

    /**
     * Sends ERROR with an empty FILE extra and no ERROR_MESSAGE.
     */
    final void broadcastError() {
        broadcastError("");
    }

    private void broadcastError(String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.elsadex.suarakutilangpikat2018.offline.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.elsadex.suarakutilangpikat2018.offline.extra.FILE", filename);
        sendBroadcast(broadcast);
    }

    /**
     * The only variant that fills ERROR_MESSAGE; used when deleting a cached file fails.
     */
    private void broadcastError(String fileURI, String errorMessage) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.elsadex.suarakutilangpikat2018.offline.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.elsadex.suarakutilangpikat2018.offline.extra.ERROR_MESSAGE", errorMessage);
        broadcast.putExtra("com.elsadex.suarakutilangpikat2018.offline.extra.FILE", fileURI);
        sendBroadcast(broadcast);
    }

    private void broadcastLoaded(String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.elsadex.suarakutilangpikat2018.offline.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.elsadex.suarakutilangpikat2018.offline.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }

    private void broadcastSaved(String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.elsadex.suarakutilangpikat2018.offline.AudioCache.broadcast.SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.elsadex.suarakutilangpikat2018.offline.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }

    /**
     * The status travels as its enum name string rather than a serialized enum, so receivers must
     * turn it back into a CacheState by name.
     */
    final void broadcastStatus(String fileURI, CacheState status) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.elsadex.suarakutilangpikat2018.offline.AudioCache.broadcast.STATUS_CHANGE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.elsadex.suarakutilangpikat2018.offline.extra.STATUS", status.name());
        broadcast.putExtra("com.elsadex.suarakutilangpikat2018.offline.extra.FILE", fileURI);
        sendBroadcast(broadcast);
    }

    @Override
    public final CacheItem getItem(String fileURI) {
        // Every getter falls back to a neutral value (empty item, empty string, NONE, false) when
        // the map is gone after onDestroy.
        return cache != null ? cache.getItem(fileURI) : CacheItem.empty();
    }

    @Override
    public final String getCacheDirPath() {
        return cache != null ? cache.getCacheDirPath() : "";
    }

    @Override
    public final void setListener(CacheListener listener) {
        // Only stores the outside listener; the relay attached to the map in onCreate and the
        // loader receiver forwards to whatever is stored here at the time of each change.
        this.listener = listener;
    }

    /**
     * Set the item count for a cache item.
     * @param fileURI       A media URI.
     */
    @Override
    public final void setItemCount(String fileURI, int count) {
        if (cache != null) {
            cache.setItemCount(fileURI, count);
        }
    }

    /**
     * Set item status.
     *
     * @param fileURI       A media URI.
     * @param index         Position.
     * @param status        Media status.
     */
    @Override
    public final void setItemStatusAt(String fileURI, int index, CacheState status) {
        if (cache != null) {
            cache.setItemStatusAt(fileURI, index, status);
        }
    }

    /**
     * Set the status for a cache item.
     *
     * @param fileURI       A media URI.
     * @param status        Media status.
     */
    @Override
    public final void setStatus(String fileURI, CacheState status) {
        if (cache != null) {
            cache.setStatus(fileURI, status);
        }
    }

    /**
     * Set the cache path for a cache item.
     *
     * @param fileURI       A media URI.
     * @param path          The cache path.
     */
    @Override
    public final void setPath(String fileURI, String path) {
        if (cache != null) {
            cache.setPath(fileURI, path);
        }
    }

    /**
     * Set whether a cache item is cached.
     *
     * @param fileURI       A media URI.
     * @param cached        Cached flag.
     */
    @Override
    public final void setCached(String fileURI, boolean cached) {
        if (cache != null) {
            cache.setCached(fileURI, cached);
        }
    }

    /**
     * Start saving.
     *
     * @param filename  The filename.
     */
    private void startSave(String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (cache == null) {
            return;
        }
        if (filename.equals(savingFile)) {
            return;
        }
        final Intent saveIntent = new Intent(this, AudioCacheSaver.class);
        saveIntent.putExtra("com.elsadex.suarakutilangpikat2018.offline.extra.AUDIO_CACHE", (AudioCacheMap) cache);
        saveIntent.putExtra("com.elsadex.suarakutilangpikat2018.offline.extra.FILENAME", filename);
        // The in-flight state is set before the service starts so that a result broadcast for this
        // name is always recognised.
        saving = true;
        savingFile = filename;
        startService(saveIntent);
    }

    /**
     * Start loading.
     *
     * @param filename  The filename.
     */
    final void startLoad(String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (cache == null) {
            return;
        }
        if (filename.equals(loadingFile)) {
            return;
        }
        final Intent loadIntent = new Intent(this, AudioCacheLoader.class);
        loadIntent.putExtra("com.elsadex.suarakutilangpikat2018.offline.extra.FILENAME", filename);
        loading = true;
        loadingFile = filename;
        startService(loadIntent);

        // Clearing pendingLoad here keeps the saver receiver from starting the same load a second
        // time.
        if (filename.equals(pendingLoad)) {
            pendingLoad = "";
        }
    }

    /**
     * Request a load and make sure that the current cache is saved to
     * storage first so that none of the work done so far is lost.
     *
     * @param filename  The filename on which future operations will have focus on.
     */
    public final void requestLoad(String filename) {
        if (filename.length() <= 0) {
            return;
        }

        // Case 1: Just load.
        if (loadedFile == null || loadedFile.length() == 0) {
            startLoad(filename);
        } else {
            // Case 2: The same file is already loaded? Nothing is pending.
            if (filename.equals(loadedFile)) {
                pendingLoad = "";
            } else {
                // Case 3: Save first, load afterwards.
                pendingLoad = filename;
                startSave(loadedFile);
            }
        }
    }

    /**
     * Cancel the current download operation on an item.
     * @param fileURI A media URI.
     */
    public final void cancelDownload(final String fileURI) {
        if (cache == null) {
            return;
        }
        if (fileURI == null || fileURI.length() <= 0) {
            return;
        }

        final CacheState status = cache.getStatus(fileURI);
        if (status == CacheState.QUEUED) {
            return;
        } else if (status == CacheState.DOWNLOADING) {
            Context context = getApplicationContext();
            Intent cancelIntent = new Intent("com.elsadex.suarakutilangpikat2018.offline.FileDownloader.action.CANCEL", null,
                    context, FileDownloader.class);
            cancelIntent.putExtra("com.elsadex.suarakutilangpikat2018.offline.extra.FROM_URI", fileURI);
            startService(cancelIntent);
        }
    }

    @Override
    public final boolean contains(String fileURI) {
        return cache != null && cache.contains(fileURI);
    }

    @Override
    public final boolean isCached(String fileURI) {
        return cache != null && cache.isCached(fileURI);
    }

    @Override
    public final CacheState getStatus(String fileURI) {
        return cache != null ? cache.getStatus(fileURI) : CacheState.NONE;
    }

    @Override
    public final String getPath(String fileURI) {
        return cache != null ? cache.getPath(fileURI) : "";
    }

    @Override
    public final String getDisplayName(String fileURI) {
        return cache != null ? cache.getDisplayName(fileURI) : "";
    }

    @Override
    public final String createPath(String fileURI) {
        return cache != null ? cache.createPath(fileURI) : "";
    }

    /**
     * Download a file into the cache, or report that it is already there.
     *
     * @param fromURI       A real file path on disk to cache. Supports web URLs as well.
     * @param overwrite     Overwrite existing file.
     * @param autoplay      Passed along with the broadcasts.
     * @return              Whether the request was handled.
     */
    public final boolean download(String fromURI, boolean overwrite, boolean autoplay) {
        if (cache == null) {
            return false;
        }

        // Bail out for invalid URIs.
        if (fromURI == null || fromURI.length() <= 0) {
            return false;
        }

        // Already downloaded so the file can be played back?
        // REMARK No overwriting when the file is already present.
        if (!overwrite && cache.isCached(fromURI)) {
            final String locFile = cache.getPath(fromURI);
            if (new File(locFile).exists()) {
                // The status is set before the broadcast, so listeners reacting to
                // ALREADY_IN_CACHE already see READY.
                cache.setStatus(fromURI, CacheState.READY);

                // Report that the file is already in the cache.
                final Intent broadcast = new Intent();
                broadcast.setAction("com.elsadex.suarakutilangpikat2018.offline.AudioCache.broadcast.ALREADY_IN_CACHE");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.elsadex.suarakutilangpikat2018.offline.extra.FROM_URI", fromURI);
                broadcast.putExtra("com.elsadex.suarakutilangpikat2018.offline.extra.TO_PATH", locFile);
                broadcast.putExtra("com.elsadex.suarakutilangpikat2018.offline.extra.AUTOPLAY", autoplay);
                sendBroadcast(broadcast);
                return true;
            }
        }

        // Download only if caching is enabled.
        if (!CacheSettings.isEnabled()) {
            return false;
        }

        // The item needs to be downloaded.
        cache.setStatus(fromURI, CacheState.QUEUED);

        // Create cache directory, if it doesn't exist already.
        new File(cache.getCacheDirPath()).mkdirs();

        // Create file path.
        cache.setPath(fromURI, cache.createPath(fromURI));

        // Start the actual download.
        final Intent downloaderIntent = new Intent(this, FileDownloader.class);
        downloaderIntent.putExtra("com.elsadex.suarakutilangpikat2018.offline.extra.FROM_URI", fromURI);
        // The target path is read back from the map after setPath, so the downloader and later
        // getPath calls agree on it.
        downloaderIntent.putExtra("com.elsadex.suarakutilangpikat2018.offline.extra.TO_PATH", cache.getPath(fromURI));
        downloaderIntent.putExtra("com.elsadex.suarakutilangpikat2018.offline.extra.ACCEPT_HEADER", "audio/*");
        downloaderIntent.putExtra("com.elsadex.suarakutilangpikat2018.offline.extra.AUTOPLAY", autoplay);
        // The downloader always gets OVERWRITE false; the overwrite argument only decides whether
        // the already-cached shortcut above is skipped.
        downloaderIntent.putExtra("com.elsadex.suarakutilangpikat2018.offline.extra.OVERWRITE", false);
        ArrayList<String> unacceptables = new ArrayList<>();
        unacceptables.add("text/html");
        downloaderIntent.putStringArrayListExtra("com.elsadex.suarakutilangpikat2018.offline.extra.UNACCEPTABLE_MIME_TYPES",
                unacceptables);
        startService(downloaderIntent);
        return true;
    }

    /**
     * Delete the cache file for an item.
     * @param fromUri A media URI.
     * @return false if the item can't be handled, true otherwise.
     */
    public final boolean deleteFile(final String fromUri) {
        if (cache == null) {
            return false;
        }

        // Bail out for invalid URIs.
        if (fromUri == null || fromUri.length() <= 0) {
            return false;
        }

        // Caching is disabled?
        if (!CacheSettings.isEnabled()) {
            return false;
        }

        // Don't delete what ain't cached.
        if (!cache.isCached(fromUri)) {
            return false;
        }
        final String toPath = cache.getPath(fromUri);
        if (toPath == null || toPath.length() <= 0) {
            return true;
        }
        if (new File(toPath).exists()) {
            final FileDeleteTask deleteTask = new FileDeleteTask(
                    new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onDeleted(boolean success) {
                            // After a successful delete the item is no longer cached but stays in
                            // the map with status READY, so download() can fetch it again.
                            if (success) {
                                cache.setCached(fromUri, false);
                                cache.setStatus(fromUri, CacheState.READY);
                                broadcastDeleted(fromUri, toPath);
                            } else {
                                // The error text is built from a string resource with the file
                                // path filled in, and travels in ERROR_MESSAGE with the URI in
                                // FILE.
                                broadcastError(fromUri, getString(
                                        R.string.unable_to_delete_file, toPath));
                            }
                        }
                    });
            deleteTask.execute(toPath);
        } else {
            // File doesn't exist anymore, so set the status immediately.
            cache.setCached(fromUri, false);
            cache.setStatus(fromUri, CacheState.READY);
        }
        return true;
    }

    private void broadcastDeleted(final String fromUri, final String toPath) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.elsadex.suarakutilangpikat2018.offline.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.elsadex.suarakutilangpikat2018.offline.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.elsadex.suarakutilangpikat2018.offline.extra.TO_PATH", toPath);
        sendBroadcast(broadcast);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get a LocalBinder wrapping this service so they can call its methods
        // directly.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        // A null map or the shared EMPTY map is replaced by a fresh one, so the listener below is
        // never attached to the shared instance.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }

        // Add a listener.
        cache.setListener(new CacheListener() {
            @Override
            public final void onStatusChanged(String fileURI, CacheState status) {
                broadcastStatus(fileURI, status);
                if (listener != null) {
                    listener.onStatusChanged(fileURI, status);
                }
            }
        });

        // Each receiver is created and registered only once per service instance; registration
        // also resets the matching in-flight state so no stale save or load name blocks new
        // requests.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elsadex.suarakutilangpikat2018.offline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.elsadex.suarakutilangpikat2018.offline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.elsadex.suarakutilangpikat2018.offline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.elsadex.suarakutilangpikat2018.offline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elsadex.suarakutilangpikat2018.offline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.elsadex.suarakutilangpikat2018.offline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.elsadex.suarakutilangpikat2018.offline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                saving = false;
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elsadex.suarakutilangpikat2018.offline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.elsadex.suarakutilangpikat2018.offline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.elsadex.suarakutilangpikat2018.offline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFile = "";
            }
        }
    }

    /**
     * From Android 13 on receivers must state whether they are exported; passing
     * RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching them.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so the result of the final save started below is not seen
        // by this instance.
        if (downloaderReceiver != null)  {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)   {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }
        if (loaderReceiver != null)  {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }

        // Save the currently loaded cache before going away.
        startSave(loadedFile);

        if (cache != null) {
            cache.setListener(null);
        }
        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Expects an intent with a non-null action; a missing action throws at the equals call.
        // SAVE_CACHE and LOAD_CACHE fall back to a fixed default filename when the extra is
        // missing or empty.
        final String action = intent.getAction();
        if (action.equals("com.elsadex.suarakutilangpikat2018.offline.AudioCache.action.START")) {
            // Nothing to do.
        } else if (action.equals("com.elsadex.suarakutilangpikat2018.offline.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.elsadex.suarakutilangpikat2018.offline.extra.FILENAME");
            startSave((filename == null || filename.length() == 0) ?
                    "com.elsadex.suarakutilangpikat2018.offline_cache.dat" : filename);
        } else if (action.equals("com.elsadex.suarakutilangpikat2018.offline.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.elsadex.suarakutilangpikat2018.offline.extra.FILENAME");
            startLoad((filename == null || filename.length() == 0) ?
                    "com.elsadex.suarakutilangpikat2018.offline_cache.dat" : filename);
        } else if (action.equals("com.elsadex.suarakutilangpikat2018.offline.AudioCache.action.SET_ITEM")) {
            // Nothing to do.
        } else if (action.equals("com.elsadex.suarakutilangpikat2018.offline.AudioCache.action.DOWNLOAD")) {
            // Start the actual download.
            download(intent.getStringExtra("com.elsadex.suarakutilangpikat2018.offline.extra.FROM_URI"),
                    intent.getBooleanExtra("com.elsadex.suarakutilangpikat2018.offline.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.elsadex.suarakutilangpikat2018.offline.extra.AUTOPLAY", false));
        } else if (action.equals("com.elsadex.suarakutilangpikat2018.offline.AudioCache.action.DELETE")) {
            // Delete the file.
            deleteFile(intent.getStringExtra("com.elsadex.suarakutilangpikat2018.offline.extra.FROM_URI"));
        }
        // The system is not asked to recreate the service after it is killed.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again to
        // this running instance.
        return true;
    }
}
