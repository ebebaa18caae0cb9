/*
 * An IntentService that loads, expands and saves one shared playlist, the static currentPlaylist,
 * handling intents one at a time on its worker thread and announcing results as broadcasts.
 * setStatus keeps a PlaylistStatus in a field for broadcasts and in private SharedPreferences,
 * where the static getStatus, isLoading, isSaving and isExpanding read it. LOAD reads a file and
 * keeps it only if fresh enough; EXPAND rebuilds the current playlist with tracks from
 * string-array resources and may save it; SAVE writes the current playlist. CANCEL is handled in
 * onStartCommand on the main thread.
 */
package com.elsadex.suarakutilangpikat2018.offline;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio294450_PlaylistManager
    extends
        IntentService
{

    /**
     * Senders and receivers must use these exact strings; the status itself is stored under the
     * key "STATUS" in the PREFS_NAME preferences file.
     */
    private static final String

        PREFS_NAME = "com.elsadex.suarakutilangpikat2018.offline.Audio294450.PlaylistManager",

        ACTION_LOAD_PLAYLIST  = "com.elsadex.suarakutilangpikat2018.offline.Audio294450.PlaylistManager.action.LOAD",
        ACTION_EXPAND_PLAYLIST = "com.elsadex.suarakutilangpikat2018.offline.Audio294450.PlaylistManager.action.EXPAND",
        ACTION_SAVE_PLAYLIST  = "com.elsadex.suarakutilangpikat2018.offline.Audio294450.PlaylistManager.action.SAVE",
        ACTION_CANCEL = "com.elsadex.suarakutilangpikat2018.offline.Audio294450.PlaylistManager.action.CANCEL",

        EXTRA_PLAYLIST_ID = "com.elsadex.suarakutilangpikat2018.offline.PlaylistManager.extra.PLAYLIST_ID",
        EXTRA_FILENAME = "com.elsadex.suarakutilangpikat2018.offline.PlaylistManager.extra.FILENAME",

        EXTRA_MAX_AGE_MILLISECS = "com.elsadex.suarakutilangpikat2018.offline.PlaylistManager.extra.MAX_AGE_MILLISECS",

        EXTRA_FILES_RES_ID = "com.elsadex.suarakutilangpikat2018.offline.PlaylistManager.extra.FILES_RES_ID",
        EXTRA_TITLES_RES_ID = "com.elsadex.suarakutilangpikat2018.offline.PlaylistManager.extra.TITLES_RES_ID",
        EXTRA_DESCRIPTIONS_RES_ID = "com.elsadex.suarakutilangpikat2018.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        EXTRA_TRACK_TYPES_RES_ID = "com.elsadex.suarakutilangpikat2018.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",

        EXTRA_STATUS = "com.elsadex.suarakutilangpikat2018.offline.PlaylistManager.extra.STATUS",

        EXTRA_SAVE_AFTER_EXPANDING = "com.elsadex.suarakutilangpikat2018.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",

        BROADCAST_PLAYLIST_LOADED        = "com.elsadex.suarakutilangpikat2018.offline.Audio294450.PlaylistManager.broadcast.PLAYLIST_LOADED",
        BROADCAST_PLAYLIST_NOT_LOADED    = "com.elsadex.suarakutilangpikat2018.offline.Audio294450.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",

        BROADCAST_PLAYLIST_SAVED = "com.elsadex.suarakutilangpikat2018.offline.Audio294450.PlaylistManager.broadcast.PLAYLIST_SAVED",
        BROADCAST_PLAYLIST_EXPANDED = "com.elsadex.suarakutilangpikat2018.offline.Audio294450.PlaylistManager.broadcast.PLAYLIST_EXPANDED",

        BROADCAST_ERROR = "com.elsadex.suarakutilangpikat2018.offline.Audio294450.PlaylistManager.broadcast.ERROR";

    /**
     * 24 * 60 * 60 * 1000 ms, used when a LOAD intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000;


    /**
     * Static, so the playlist outlives the service instance that IntentService stops once its
     * queue is empty; only a successful load or expansion, or setCurrentPlaylist, replaces it.
     */
    private static Playlist currentPlaylist = null;


    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }


    /**
     * Returns null unless the file loaded and is fresh enough. The status records the outcome, but
     * a cancelled loader leaves the status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist loadedPlaylist = null;

        // Kept in the field rather than a local so onStartCommand and onDestroy can flag this same
        // loader from the main thread.
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null)
        {
            boolean tryToLoad = true;

            try
            {
                // Age is measured from when this load began, not from when it finished.
                long operationStartTime = System.currentTimeMillis();

                playlistLoader.load(this, filename);


                // Either flag skips the freshness check.
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) { tryToLoad = false; }

                if (playlistLoader.hasFailed() && ! playlistLoader.isCancelled()) { setStatus(PlaylistStatus.ERROR_LOADING); }


                if (tryToLoad)
                {
                    // maxAgeMillis of 0 or less disables the check. With the default 86400000, a
                    // file created 3600000 ms before the start is FRESH, one created 90000000 ms
                    // before is STALE, and so is a dateCreated after the start, since a negative
                    // age fails.
                    long lastModifiedDiffMillis = operationStartTime - playlistLoader.dateCreated;

                    if ((maxAgeMillis <= 0 || (lastModifiedDiffMillis >= 0 && lastModifiedDiffMillis <= maxAgeMillis)))
                    {
                        loadedPlaylist = playlistLoader.createPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                    }

                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }

            catch (FileNotFoundException fne)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }

            catch (IOException ioe)
            {
                ioe.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }


    /**
     * Reads the persisted status, so it reflects the last setStatus by any instance of this
     * service, and UNKNOWN if none was stored. A stored name that is not a PlaylistStatus constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return status;
    }


    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }


    /**
     * Written by onStartCommand on the main thread and read by the worker; volatile makes the
     * write visible. Nothing resets it, so afterwards every LOAD this instance handles, and every
     * EXPAND with a current playlist, reports a cancellation.
     */
    private volatile boolean cancelled = false;

    /**
     * The builder and loader the worker is using, volatile so cancel requests from the main thread
     * reach the same objects.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;

    private volatile Playlist.PlaylistLoader playlistLoader;

    /**
     * Writes through a PlaylistLoader wrapping the playlist. A null playlist or an empty or null
     * filename goes straight to ERROR_SAVING; success ends in SAVED with a PLAYLIST_SAVED
     * broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }

        else
        {
            // onDestroy reads this status and skips cancelling the loader while it is SAVING.
            setStatus(PlaylistStatus.SAVING);

            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (playlistLoader != null)
            {
                try
                {
                    playlistLoader.save(this, filename);


                    setStatus(PlaylistStatus.SAVED);


                    Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);

                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                    sendBroadcast(broadcastIntent);
                }

                catch (IOException ioe)
                {
                    ioe.printStackTrace();


                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }


    /**
     * Updates the field that broadcastError reads and persists the name with commit, which writes
     * synchronously before returning.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("STATUS", status.name());

                editor.commit();
            }
        }
    }


    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The broadcast carries the current status name, so every caller sets the status first;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_ERROR);

        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        sendBroadcast(broadcastIntent);
    }


    static boolean isExpanding(ContextWrapper context)  { return (getStatus(context) == PlaylistStatus.EXPANDING); }


    /**
     * EXPANDING counts as both loading and saving, so isLoading and isSaving are both true during
     * an expansion.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }


    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }


    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio294450_PlaylistManager()
    {
        super("Audio294450_PlaylistManager");
    }


    @Override
    public void onCreate()
    {
        super.onCreate();
    }


    /**
     * Runs after the queue empties or after stopSelf. A running or pending load is flagged to
     * cancel unless the status is SAVING; a running or pending expansion is cancelled either way.
     */
    @Override
    public void onDestroy()
    {
        if (status != PlaylistStatus.SAVING)
            if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
                playlistLoader.operation = Playlist.PlaylistLoader.StorageOperation.CANCEL;

        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();

        super.onDestroy();
    }


    /**
     * Runs on the worker thread, one intent at a time. The load, expand and save branches record
     * an in-progress status first and later replace it with the outcome.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null) {} // nothing to do.

        else
        {
            String action = intent.getAction();


            if (ACTION_LOAD_PLAYLIST.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);


                String filename = intent.getStringExtra(EXTRA_FILENAME);

                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);


                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

                else
                {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation wins even if the file loaded: the result is dropped and
                    // currentPlaylist keeps its previous value.
                    if (cancelled ||
                        (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }

                    else if (loadedPlaylist == null)
                    {
                        // Not loaded without cancellation; the status extra tells the receiver
                        // whether it was NOT_FOUND, STALE or ERROR_LOADING.
                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);

                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        sendBroadcast(broadcastIntent);
                    }

                    else if (loadedPlaylist != null)
                    {
                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);

                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Assigned before sendBroadcast, so the playlist is already in place when
                        // the broadcast goes out.
                        currentPlaylist = loadedPlaylist;

                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        sendBroadcast(broadcastIntent);
                    }
                }
            }

            else if (ACTION_EXPAND_PLAYLIST.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);


                Playlist playlist = getCurrentPlaylist();

                if (playlist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

                else
                {
                    Playlist expandedPlaylist = null;

                    // Kept so the error broadcasts below can still name the playlist.
                    String playlistId = playlist.id;


                    // Each array id must be supplied; an absent extra becomes 0, which is not a
                    // valid resource id.
                    int
                        filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
                        titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
                        descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
                        trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);


                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // Saving needs the flag and a filename; an empty filename turns it off, while
                    // a null filename keeps the flag and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding =
                        ("".equals(filename) ?
                            false :
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));


                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    }

                    else
                    {
                        if (playlist != null)
                        {
                            Resources resources = getResources();

                            if (resources != null)
                            {
                                // The new builder takes the source's id, title and the metadata
                                // copied below, but not its tracks; the tracks come only from the
                                // resource arrays.
                                playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);

                                if (playlistExpander != null)
                                {
                                    String[]

                                        aFilenames  = resources.getStringArray(filesResourceId),
                                        aaTitles = resources.getStringArray(titlesResourceId),
                                        aaDescriptions = resources.getStringArray(descriptionsResourceId),
                                        aTrackTypes   = resources.getStringArray(trackTypesResourceId);


                                    playlistExpander.description = playlist.description;

                                    playlistExpander.dateCreated = playlist.dateCreated;
                                    playlistExpander.composer = playlist.composer;
                                    playlistExpander.className = playlist.className;

                                    playlistExpander.version = playlist.version;


                                    expandedPlaylist =
                                        playlistExpander.
                                            addTracks(aFilenames, aaTitles, aaDescriptions, aTrackTypes).
                                            build();

                                }
                            }
                        }
                    }


                    // Cancellation is checked before the build result; one cancelled before the
                    // build was reported above.
                    if (playlistExpander != null && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                    else if (expandedPlaylist == null && ! cancelled)
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                    else if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist != null)
                        {
                            Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);

                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = expandedPlaylist;

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                            sendBroadcast(broadcastIntent);
                        }

                        // The save runs on the same worker thread after the EXPANDED broadcast,
                        // and its SAVED or ERROR_SAVING status then overwrites EXPANDED.
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, filename);
                    }
                }
            }

            else if (ACTION_SAVE_PLAYLIST.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);


                // Saves whatever currentPlaylist holds when this intent is handled; with none,
                // savePlaylist reports ERROR_SAVING.
                Playlist playlist = getCurrentPlaylist();

                String filename = intent.getStringExtra(EXTRA_FILENAME);


                savePlaylist(playlist, filename);
            }

            else if (ACTION_CANCEL.equals(action))
            {
                // cancellations are handled by onStartCommand().
            }
        }

    }


    /**
     * Runs on the main thread as each intent arrives, before super queues it, so CANCEL can take
     * effect while the worker is still busy with an earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;


            // The loader and builder are both flagged, since either may be the one the worker is
            // using.
            if (playlistLoader != null)
                playlistLoader.operation = Playlist.PlaylistLoader.StorageOperation.CANCEL;

            if (playlistExpander != null)
                playlistExpander.cancel();


            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
